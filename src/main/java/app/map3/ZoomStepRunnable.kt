/*
 * One UI-thread step of the double-tap zoom: zooms about the point by factor, or cancels the
 * shared timer once zoom exceeds the target.
 */
package app.map3

import app.geo2.Vec2
import java.util.Timer
import kotlin.jvm.internal.Ref

internal class ZoomStepRunnable(private val listener: MapGestureListener, private val maxZoom: Ref.DoubleRef, private val timer: Timer, private val point: Vec2, private val factor: Double) : Runnable {
    override fun run() {
        when {
            listener.view.getZoom() > maxZoom.element -> timer.cancel()
            else -> listener.view.zoomAt(point, factor)
        }
    }
}
