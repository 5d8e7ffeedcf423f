/*
 * Steps are scheduled by a Timer and share the view's animating flag, so clearing that flag
 * elsewhere stops the animation at its next step.
 */
package app.map3

import app.geo2.Vec2
import np.com.softwel.swmaps.drawingview.DrawingView
import java.util.Collections
import java.util.Timer
import java.util.WeakHashMap

/**
 * One step of an animated zoom on the UI thread: mode 0 zooms in until the view's zoom reaches
 * [zoom], any other mode zooms out until it drops to it. The last step cancels the timer and ends
 * the animation, so the next zoom request is accepted.
 */
internal class ZoomRunnable(
    private val view: DrawingView,
    private val zoom: Double,
    private val timer: Timer,
    private val point: Vec2,
    private val factor: Double,
    private val mode: Int
) : Runnable {
    override fun run() {
        // Steps still posted when their timer ended leave the next zoom alone.
        if (timer in ended) return
        // A small tolerance, so rounding in the ten factor steps does not add an eleventh one.
        val reached = if (mode == 0) view.getZoom() >= zoom / (1 + 1e-6) else view.getZoom() <= zoom * (1 + 1e-6)
        // A reached target and a cleared animating flag both end the run the same way.
        if (reached || !view.animating) {
            timer.cancel()
            ended.add(timer)
            view.animating = false
            return
        }
        view.zoomAt(point, factor)
    }

    companion object {
        /**
         * Weak keys let ended timers be collected while still marking any later step that holds
         * them.
         */
        private val ended: MutableSet<Timer> = Collections.newSetFromMap(WeakHashMap())
    }
}
