/*
 * Serves as the base for NMEA outputs: subclasses supply open, write, reset, readiness and a
 * label. The base keeps a buffer that counts received bytes, and its status callbacks reach the
 * listener through DispatchFunction kind 0.
 */
package app.gnss2

import android.util.Log
import app.gnss.NmeaBuffer

abstract class NmeaOutput {
    abstract fun isReady(): Boolean
    abstract fun getLabel(): String

    val buffer: NmeaBuffer
    var running: Boolean
    var prefix: String
    var listener: ConnectionListener?
    var stopped: Boolean

    init {
        this.running = false
        this.prefix = ""
        this.listener = null
        this.stopped = true
        this.buffer = NmeaBuffer().also {
            it.handler = DispatchFunction(this, 0)
        }
    }

    abstract fun open()
    abstract fun write(data: ByteArray)
    abstract fun reset()

    /**
     * running and stopped are always set as opposites, and the buffer's counters are zeroed before
     * the subclass reset runs. Any exception is swallowed.
     */
    fun restart(enabled: Boolean) {
        try {
            this.running = enabled
            this.stopped = !enabled
            buffer.lastTime = 0
            buffer.count = 0
            buffer.lastSecondaryTime = 0
            reset()
        } catch (e: Exception) {
        }
    }
    fun notifyConnected() {
        listener?.onConnected()
    }

    fun notifyDisconnected() {
        listener?.onDisconnected(this)
    }

    /** Counts received bytes for the data rate, then hands them on. */
    fun processData(data: ByteArray) {
        buffer.add(data.size)
        listener?.onData(data)
    }

    fun sendLine(msg: String) {
        Log.e("GNSSOUT", msg)
        // Each line is sent with a CRLF ending, as NMEA sentences use.
        write("$msg\r\n".encodeToByteArray())
    }
}
