/*
 * Each step reads the shared velocity and replaces it.
 */
package app.map3

import app.geo2.Vec2
import java.util.Timer
import kotlin.jvm.internal.Ref

/**
 * One 1 ms step of a fling on the UI thread: pans the drawing view by the velocity (pixels per
 * second) and slows it down, until it falls below 50 px/s and the timer is cancelled.
 */
internal class FlingRunnable(
    private val velocity: Ref.ObjectRef<Vec2>,
    private val timer: Timer,
    private val listener: MapGestureListener
) : Runnable {
    override fun run() {
        val v = velocity.element
        if (v.length() < 50.0) {
            timer.cancel()
            return
        }
        val view = listener.view
        // Multiplying by 0.001 turns px/s into pixels per 1 ms step.
        val sx = v.x * 0.001
        val sy = v.y * 0.001
        val pan = AffineTransform()
        pan.matrix[2] = sx
        pan.matrix[5] = sy
        pan.inverseMatrix[2] = -sx
        pan.inverseMatrix[5] = -sy
        // pan is applied after the current transform, so the shift is in screen pixels, and its
        // inverse is set to match.
        view.transform = pan concat view.transform
        // Losing 0.5% each step, 1000 px/s falls below 50 after about 598 steps.
        velocity.element = v.scaled(0.995)
        view.redrawPending = true
    }
}
