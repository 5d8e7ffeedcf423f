/*
 * The bearing value itself is not used. It only asks the location tracker to update without
 * forcing, and the map model is held for the listener's life.
 */
package app.map4

import app.gnss.LocationObserver

/**
 * Refreshes the location marker when the compass bearing changes, while the map follows the
 * location (the map model's busy flag).
 */
internal class HeadingListener(private val mapModel: MapViewModel) :
    LocationObserver {
    override fun onBearingChanged(bearing: Double) {
        // Runs only when followLocation is true; null or false skips it. The update is not forced, so its
        // throttle applies.
        mapModel.followLocation.value.takeIf { of -> of == true }?.let {
            mapModel.locationTracker.update(false)
        }
    }
}
