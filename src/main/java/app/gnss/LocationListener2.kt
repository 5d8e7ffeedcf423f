/*
 * Each listener gets two callbacks: one for each fix, and one asking whether it needs background
 * updates, which defaults to no.
 */
package app.gnss

/** Receives the fixes LocationManager2 dispatches. */
interface LocationListener2 {
    fun onLocationChanged(location: GnssFix)

    /**
     * True keeps the device GNSS running while the app is in the background (LocationManager2
     * asks this on entering the background and when the listener is added there).
     */
    fun needsBackgroundUpdates(): Boolean = false
}
