/*
 * Turns pointer scroll events into one-step zooms of the active camera. Returning true consumes
 * the event, and false leaves it to the view.
 */
package app.map4

import android.view.InputDevice
import android.view.MotionEvent
import android.view.View

/**
 * Mouse wheel over the map container: scrolling up zooms the active camera in one step, down zooms
 * it out. Other events are left to the map.
 */
class MotionListener(private val map: MapViewModel) : View.OnGenericMotionListener {
    override fun onGenericMotion(v: View?, e: MotionEvent?): Boolean {
        // Events from sources outside the pointer class are not consumed.
        if (e == null || e.source and InputDevice.SOURCE_CLASS_POINTER == 0) return false
        if (e.action != MotionEvent.ACTION_SCROLL) return false
        // With no active camera the event is not consumed.
        val camera = map.getActiveCameraHelper() ?: return false
        // A negative vertical scroll zooms out. Zero or positive zooms in.
        if (e.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0f) camera.zoomOutStep() else camera.zoomInStep()
        return true
    }
}
