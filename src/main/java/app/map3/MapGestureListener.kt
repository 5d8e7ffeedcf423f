/*
 * Turns touch, scale, double-tap and mouse-wheel input into DrawingView changes. Animated gestures
 * start a java.util.Timer whose tasks hop to the UI thread. Double-tap uses ZoomLoopTask and fling
 * uses FlingTask. The scaling flag is shared between the scale callbacks and onScroll. The `view`
 * property must be assigned before any callback runs.
 */
package app.map3

import android.view.GestureDetector
import android.view.InputDevice
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import app.codec.TypedWrapper
import app.geo.GeoUtils
import app.geo2.Vec2
import app.map4.MapViewModel
import np.com.softwel.swmaps.drawingview.DrawingView
import java.util.Timer
import kotlin.jvm.internal.Ref
import kotlin.math.pow

internal class MapGestureListener : GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnDoubleTapListener, View.OnGenericMotionListener {
    lateinit var view: DrawingView

    override fun onDoubleTap(e: MotionEvent): Boolean {
        // Target zoom is double the current value, capped at 30000; held in a ref so the timer
        // tasks read the same value.
        val maxZoom = Ref.DoubleRef()
        maxZoom.element = view.getZoom() * 2
        if (maxZoom.element > 30000.0) { // limit zoom value
            maxZoom.element = 30000.0
        }

        // 2^0.1 ≈ 1.0718 per step; ten steps double the zoom, one step every 20 ms, and
        // ZoomStepRunnable cancels the timer once the target is passed.
        val factor = 2.0.pow(0.1)
        val point = Vec2(e.x.toDouble(), e.y.toDouble())
        val timer = Timer()

        timer.schedule(ZoomLoopTask(this, maxZoom, timer, point, factor), 0, 20)
        return false
    }

    override fun onDoubleTapEvent(e: MotionEvent): Boolean {
        return false
    }

    override fun onDown(e: MotionEvent): Boolean {
        return false
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        // A new timer per fling ticks every 1 ms; FlingRunnable receives the velocity ref and the
        // timer.
        val vel = Ref.ObjectRef<Vec2>()
        vel.element = Vec2(velocityX.toDouble(), velocityY.toDouble())
        val timer = Timer()

        timer.schedule(FlingTask(this, vel, timer), 0, 1)
        return true
    }

    override fun onGenericMotion(v: View?, e: MotionEvent?): Boolean {
        if (e == null) return false

        return when {
            (e.source.and(InputDevice.SOURCE_CLASS_POINTER) == 0) -> false
            (e.action == MotionEvent.ACTION_SCROLL) -> {
                val z = e.getAxisValue(MotionEvent.AXIS_VSCROLL)
                val pt = Vec2(e.x.toDouble(), e.y.toDouble())

                when {
                    // Negative wheel values zoom out while level is at least 1; zero or positive
                    // values zoom in while level is at most 32, both about the cursor.
                    z < 0.0f -> when {
                        view.getMapZoomLevel() >= 1 -> view.zoomOut(pt.x, pt.y)
                    }
                    else -> when {
                        view.getMapZoomLevel() <= 32 -> view.zoomIn(pt.x, pt.y)
                    }
                }

                true
            }
            else -> false
        }
    }

    override fun onLongPress(e: MotionEvent) {
        val pt = Vec2(e.x.toDouble(), e.y.toDouble())
        view.selectNearestMarker(pt)
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val pt = Vec2(detector.focusX.toDouble(), detector.focusY.toDouble())
        // scaleFactor is relative to the previous onScale call, so each call applies only the
        // incremental change around the focus.
        view.zoomAt(pt, detector.scaleFactor.toDouble())
        return true
    }


    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        // Set here and cleared in onScaleEnd; onScroll checks it to avoid panning during a pinch.
        view.scaling = true
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        view.scaling = false
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        when {
            // Only pans when no pinch is active; during a pinch the flag is just kept true.
            !view.scaling -> {
                val sx = -distanceX.toDouble()
                val sy = -distanceY.toDouble()

                val pan = AffineTransform()
                // Entries 2 and 5 receive the negated scroll distances, because distanceX/Y are
                // the previous point minus the current point, so the map follows the finger.
                pan.matrix[2] = sx
                pan.matrix[5] = sy

                val panInv = pan.inverseMatrix
                panInv[2] = -sx
                panInv[5] = -sy

                // Pan is concatenated ahead of the existing transform, so it applies in screen
                // pixels.
                view.transform = pan concat view.transform
            }
            else -> view.scaling = true
        }

        // Requested in both branches so the view redraws after every scroll event.
        view.redrawPending = true
        return true
    }

    override fun onShowPress(e: MotionEvent) {

    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        val pt = Vec2(e.x.toDouble(), e.y.toDouble())

        view.run {
            // Tap is forwarded only when the view has a listener; it must be a TypedWrapper whose
            // target is a MapViewModel, or the casts throw.
            listener?.run {
                val wpt = view.toWorldPoint(pt)
                ((this as TypedWrapper).target as MapViewModel).handleTap(GeoUtils.mercatorToLatLng(wpt))
            }
        }

        return true
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }
}
