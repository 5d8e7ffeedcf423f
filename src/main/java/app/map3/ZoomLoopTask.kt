/*
 * Timer task for the double-tap zoom loop; each tick posts a ZoomStepRunnable sharing the target
 * ref and timer to the Activity's UI thread.
 */
package app.map3

import android.app.Activity
import app.geo2.Vec2
import java.util.Timer
import java.util.TimerTask
import kotlin.jvm.internal.Ref

internal class ZoomLoopTask(val listener: MapGestureListener, private val maxZoom: Ref.DoubleRef, private val timer: Timer, private val point: Vec2, private val factor: Double) : TimerTask() {
    override fun run() {
        val activity = listener.view.context as Activity
        activity.runOnUiThread(ZoomStepRunnable(listener, maxZoom, timer, point, factor))
    }
}
