/*
 * Implementers get only the bearing, never a position.
 */
package app.gnss

/** Told the compass bearing (degrees from north) that CompassSensor computes from the sensors. */
interface LocationObserver {
    fun onBearingChanged(bearing: Double)
}
