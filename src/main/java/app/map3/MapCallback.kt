/*
 * Both callbacks take no arguments, so read the view for the new state.
 */
package app.map3

/**
 * Camera events of the drawing view (DrawingView.listener): the zoom changed, or the view stopped
 * moving.
 */
interface MapCallback {
    fun onZoomChanged()

    fun onCameraIdle()
}
