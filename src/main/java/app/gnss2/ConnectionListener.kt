/*
 * Every event has an empty default, so an event a listener does not override is ignored.
 */
package app.gnss2

/**
 * Events of a receiver or correction stream, as the streams raise them and ConnectionRelay relays
 * them. Listeners override the events they use.
 */
interface ConnectionListener {
    fun onConnected() {}

    /**
     * Names the stream that closed.
     */
    fun onDisconnected(stream: NmeaOutput) {}

    /**
     * Carries the failing stream along with the exception.
     */
    fun onError(stream: NmeaOutput, e: Exception) {}

    /** Raw bytes as received. */
    fun onData(data: ByteArray) {}

    /** Bytes received in the last period and the time of the report. */
    fun onStatus(count: Int, time: Long) {}

    /** Battery level reported by the receiver, in percent. */
    fun onBatteryLevel(level: Byte) {}
}
