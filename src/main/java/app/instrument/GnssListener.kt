/*
 * Both callbacks have defaults: no reconnect, and nothing done when the scan stops.
 */
package app.instrument

/** The connection screen, as InstrumentModelSheet knows its listener. */
interface GnssListener {
    fun shouldReconnect(): Boolean = false

    /** The BLE scan ended without the device being found. */
    fun onScanStopped() {}
}
