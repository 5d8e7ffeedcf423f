/*
 * Timer task that posts a ZoomRunnable for the view, zoom, timer, point and factor onto the UI
 * thread of the view's Activity.
 */
package app.map3

import android.app.Activity
import app.geo2.Vec2
import np.com.softwel.swmaps.drawingview.DrawingView
import java.util.Timer
import java.util.TimerTask

internal class ZoomTimerTask(
    val view: DrawingView,
    val zoom: Double,
    val timer: Timer,
    val point: Vec2,
    val factor: Double,
    val mode: Int
) : TimerTask() {
    override fun run() {
        val activity = view.context as Activity
        // Mode 0 is passed on as 0; any other value becomes 1.
        when (mode) {
            0 -> activity.runOnUiThread(ZoomRunnable(view, zoom, timer, point, factor, 0))
            else -> activity.runOnUiThread(ZoomRunnable(view, zoom, timer, point, factor, 1))
        }
    }
}
