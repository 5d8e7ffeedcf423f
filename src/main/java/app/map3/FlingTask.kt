/*
 * Timer task that, on each tick, posts a FlingRunnable sharing the velocity reference and timer to
 * the UI thread of the view's Activity.
 */
package app.map3

import android.app.Activity
import app.geo2.Vec2
import java.util.Timer
import java.util.TimerTask
import kotlin.jvm.internal.Ref

internal class FlingTask(val listener: MapGestureListener, private val velocity: Ref.ObjectRef<Vec2>, private val timer: Timer) : TimerTask() {
    override fun run() {
        val activity = listener.view.context as Activity
        activity.runOnUiThread(FlingRunnable(velocity, timer, listener))
    }
}
