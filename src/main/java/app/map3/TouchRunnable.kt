/*
 * Compares the transform on each 16 ms frame with a copy from the previous change. Any change
 * restarts the 300 ms idle wait, and idle is reported once per stop.
 */
package app.map3

import android.os.SystemClock
import np.com.softwel.swmaps.drawingview.DrawingView

/**
 * The drawing view's frame loop, started when the view is attached: repaints when a redraw is
 * pending, reports zoom changes, and once the transform has stayed the same for a while reports
 * the camera idle and reloads the tiles for the new extents.
 */
internal class TouchRunnable(private val view: DrawingView) : Runnable {
    private var lastZoom = Double.NaN
    private var lastChange = 0L

    override fun run() {
        try {
            val matrix = view.transform.matrix
            if (!matrix.contentEquals(view.lastTransform)) {
                view.cameraIdle = false
                lastChange = SystemClock.uptimeMillis()
                // Stored as a clone, so later writes to the array do not alter the reference copy.
                view.lastTransform = matrix.clone()
                // matrix[0] is the x scale, used as the zoom, so a pure pan leaves it equal and
                // raises no zoom event.
                if (matrix[0] != lastZoom) {
                    lastZoom = matrix[0]
                    view.listener?.onZoomChanged()
                }
            } else if (!view.cameraIdle && SystemClock.uptimeMillis() - lastChange >= IDLE_MS) {
                view.cameraIdle = true
                view.listener?.onCameraIdle()
                view.redraw()
            }
            if (view.redrawPending) view.invalidate()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Only one pending loop per view, however often the view is attached.
            view.removeCallbacks(this)
            if (view.isAttachedToWindow) view.postDelayed(this, FRAME_MS)
        }
    }

    companion object {
        private const val FRAME_MS = 16L
        private const val IDLE_MS = 300L
    }
}
