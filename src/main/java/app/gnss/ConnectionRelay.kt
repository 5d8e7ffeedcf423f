/*
 * Passes events from an NMEA connection on to app-wide state and listeners, with mode splitting
 * the work. Mode 0 updates secondaryConnectionState and correctionDataRate, feeds bytes to
 * RtcmParser and notifies GnssManager.gnssListeners. Any other mode updates connectionState,
 * receiverDataRate and batteryLevel, drives raw-data recording and notifies GnssManager.listeners.
 * Every listener loop holds that list's lock and wraps each call in its own try, so a throwing
 * listener is only logged and the rest are still called. The wake lock is acquired at the end of
 * an other-mode connect and released by that mode's error and disconnect handlers.
 */
package app.gnss

import android.util.Log
import androidx.room.util.performBlocking
import app.database.gnss.AppDatabaseHolder
import app.database.gnss.GnssLogFileRecord
import app.database.gnss.LogFileRecordAction
import app.callbacks.StorageDirs
import app.geo.GeoUtils
import app.gnss2.ConnectionListener
import app.gnss2.ConnectionState
import app.gnss2.NmeaOutput
import app.gnss4.RtcmParser
import app.prefs.AppFlags
import data.recording.FileRecorder
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Relays connection events to the listeners kept in [GnssManager]; mode 0 serves the secondary
 * connection, any other mode the external receiver.
 */
class ConnectionRelay(val mode: Int) : ConnectionListener {

    private fun ignoreFixQuality(quality: Byte) {}

    /**
     * Correction bytes are written to the primary connection only when it is connected. Otherwise
     * the secondary connection is restarted with false, and this chunk is not written anywhere.
     */
    private fun dispatchData(bArr: ByteArray) {
        if (GnssManager.isPrimaryConnected()) {
            GnssManager.connection?.write(bArr)
        } else {
            GnssManager.secondaryConnection?.restart(false)
        }
        // A parser exception stops parsing of the rest of this chunk but is only logged, so
        // listeners still receive the whole array.
        try {
            for (b in bArr) {
                RtcmParser.processByte(b)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val listeners = GnssManager.gnssListeners
        synchronized(listeners) {
            // The size is read once under the lock, and other threads that lock the same list wait
            // until the loop ends.
            val size = listeners.size
            var i = 0
            while (i < size) {
                val connectionListener = listeners[i]
                i++
                try {
                    connectionListener.onData(bArr)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun notifyConnected() {
        // Like the failure and disconnect handlers, this resets RtcmParser and posts a correction
        // rate of 0 before telling listeners.
        RtcmParser.reset()
        GnssManager.secondaryConnectionState.postValue(ConnectionState.Connected)
        GnssManager.correctionDataRate.postValue(0)
        val listeners = GnssManager.gnssListeners
        synchronized(listeners) {
            val size = listeners.size
            var i = 0
            while (i < size) {
                val connectionListener = listeners[i]
                i++
                try {
                    connectionListener.onConnected()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun notifyConnectionFailed(nmeaOutput: NmeaOutput, exc: Exception) {
        RtcmParser.reset()
        GnssManager.secondaryConnectionState.postValue(ConnectionState.NotConnected)
        GnssManager.correctionDataRate.postValue(0)
        val listeners = GnssManager.gnssListeners
        synchronized(listeners) {
            val size = listeners.size
            var i = 0
            while (i < size) {
                val connectionListener = listeners[i]
                i++
                try {
                    connectionListener.onError(nmeaOutput, exc)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        GnssManager.secondaryConnectionState.postValue(ConnectionState.NotConnected)
        // The restart with true comes only after every listener has been handed the error.
        nmeaOutput.restart(true)
    }

    private fun notifyStatus(i: Int, j: Long) {
        GnssManager.correctionDataRate.postValue(i)
        // The rate is posted every time, but listeners hear about status only while the state
        // reads Connected. postValue sets its value later on the main thread, so a Connected
        // posted moments earlier may not be visible here yet.
        if (GnssManager.secondaryConnectionState.value != ConnectionState.Connected) {
            return
        }
        val listeners = GnssManager.gnssListeners
        synchronized(listeners) {
            val size = listeners.size
            var i2 = 0
            while (i2 < size) {
                val connectionListener = listeners[i2]
                i2++
                try {
                    connectionListener.onStatus(i, j)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun notifyDisconnected(nmeaOutput: NmeaOutput) {
        RtcmParser.reset()
        GnssManager.correctionDataRate.postValue(0)
        if (AppFlags.vibrateOnDisconnect) {
            GeoUtils.vibrate(1000L)
        }
        // NotConnected is posted only for a stopped or not-ready output. Otherwise the state
        // posted earlier stays as it was.
        if (nmeaOutput.stopped || !nmeaOutput.isReady()) {
            GnssManager.secondaryConnectionState.postValue(ConnectionState.NotConnected)
        }
        val listeners = GnssManager.gnssListeners
        synchronized(listeners) {
            val size = listeners.size
            var i = 0
            while (i < size) {
                val connectionListener = listeners[i]
                i++
                try {
                    connectionListener.onDisconnected(nmeaOutput)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onBatteryLevel(level: Byte) {
        when (this.mode) {
            // Battery reports from the mode 0 connection are dropped.
            0 -> return
            else -> {
                val pendingListeners = GnssManager.listeners
                synchronized(pendingListeners) {
                    // The level is posted while the listener lock is held, before any listener
                    // runs.
                    GnssManager.batteryLevel.postValue(level.toInt())
                    val size = pendingListeners.size
                    var i = 0
                    while (i < size) {
                        val listener = pendingListeners[i]
                        i++
                        try {
                            listener.onBatteryLevel(level)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    override fun onError(nmeaOutput: NmeaOutput, exc: Exception) {
        when (this.mode) {
            0 -> notifyConnectionFailed(nmeaOutput, exc)
            else -> {
                val pendingListeners = GnssManager.listeners
                synchronized(pendingListeners) {
                    val size = pendingListeners.size
                    var i = 0
                    while (i < size) {
                        val listener = pendingListeners[i]
                        i++
                        try {
                            listener.onError(nmeaOutput, exc)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                // The cleanup starts only after every listener has seen the error. The wake lock
                // released at the end is the one acquired in onConnected.
                GnssManager.gnssSource.refresh()
                if (GnssManager.reconnectPending) {
                    FileRecorder.stopRecording()
                }
                GnssManager.connectionState.postValue(ConnectionState.NotConnected)
                LocationManager2.onExternalGnssDisconnected()
                nmeaOutput.restart(true)
                GnssManager.secondaryConnection?.restart(false)
                GnssManager.slantAvailable.postValue(false)
                GnssManager.wakeLock.release()
            }
        }
    }

    override fun onDisconnected(nmeaOutput: NmeaOutput) {
        when (this.mode) {
            0 -> notifyDisconnected(nmeaOutput)
            else -> {
                LocationManager2.onExternalGnssDisconnected()
                if (AppFlags.vibrateOnDisconnect) {
                    GeoUtils.vibrate(1000L)
                }
                if (GnssManager.reconnectPending) {
                    FileRecorder.stopRecording()
                }
                // -1 is the same value onConnected posts when a connection starts.
                GnssManager.batteryLevel.postValue(-1)
                // Unlike onError, NotConnected is posted only when the output is stopped or not
                // ready. slantAvailable is still set to false again at the end either way.
                if (nmeaOutput.stopped || !nmeaOutput.isReady()) {
                    GnssManager.connectionState.postValue(ConnectionState.NotConnected)
                    GnssManager.slantAvailable.postValue(false)
                }
                val pendingListeners = GnssManager.listeners
                synchronized(pendingListeners) {
                    val size = pendingListeners.size
                    var i = 0
                    while (i < size) {
                        val listener = pendingListeners[i]
                        i++
                        try {
                            listener.onDisconnected(nmeaOutput)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                GnssManager.gnssSource.refresh()
                GnssManager.secondaryConnection?.restart(false)
                GnssManager.slantAvailable.postValue(false)
                GnssManager.wakeLock.release()
            }
        }
    }

    override fun onConnected() {
        when (this.mode) {
            0 -> notifyConnected()
            else -> {
                Log.i("SWLOC", "External GNSS Connected!")
                GnssManager.batteryLevel.postValue(-1)
                GnssManager.connectionState.postValue(ConnectionState.Connected)
                GnssManager.receiverDataRate.postValue(0)
                GnssManager.slantAvailable.postValue(false)
                // Recording starts only while reconnectPending is set. Any earlier output stream
                // is closed and cleared first, so only one file is written at a time.
                if (GnssManager.reconnectPending) {
                    // Opens a new log file named after the current time and registers it in the database.
                    val instrument = GnssManager.instrumentModel.value
                    // With no instrument model, or no extension on it, the file ends in .log.
                    // Locale.US keeps the digits of the time stamp in ASCII whatever the device
                    // locale is.
                    val extension = instrument?.logFileExtension ?: "log"
                    FileRecorder.output?.close()
                    FileRecorder.output = null
                    val now = System.currentTimeMillis()
                    val fileName =
                        SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(now) + "." + extension
                    // FileOutputStream throws if the file cannot be opened in rawDataDir. That
                    // exception leaves onConnected after connectionState was posted but before the
                    // listeners and the wake lock are reached.
                    FileRecorder.output = FileOutputStream(File(StorageDirs.rawDataDir, fileName))
                    FileRecorder.status.postValue(fileName)
                    FileRecorder.bytesWritten.postValue(0L)
                    // The id starts at 0 and is replaced by the value the database call returns.
                    // record and activeRecord are the same object, so both see the new id.
                    val record = GnssLogFileRecord(0L, fileName, now, now)
                    FileRecorder.activeRecord = record
                    val dao = AppDatabaseHolder.database.logFileDao()
                    val current = FileRecorder.activeRecord!!
                    // performBlocking runs the database action on this thread and blocks until it
                    // returns, so the id is stored before onConnected goes on. A result that is
                    // not a Number fails the cast.
                    record.id = (performBlocking(dao.db, false, true, LogFileRecordAction(dao, current, 2)) as Number)
                        .toLong()
                }
                // The instrument model's connect commands go out in the background.
                CoroutineScope(Dispatchers.IO).launch { CommandSender().sendConnectCommands() }
                val pendingListeners = GnssManager.listeners
                synchronized(pendingListeners) {
                    val size = pendingListeners.size
                    var i = 0
                    while (i < size) {
                        val next = pendingListeners[i]
                        i++
                        try {
                            next.onConnected()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                GnssManager.wakeLock.acquire()
            }
        }
    }

    override fun onStatus(i: Int, j: Long) {
        when (this.mode) {
            0 -> notifyStatus(i, j)
            else -> {
                val pendingListeners = GnssManager.listeners
                synchronized(pendingListeners) {
                    // receiverDataRate is posted for every status report. Listeners here are not
                    // gated on the connection state, unlike in mode 0.
                    GnssManager.receiverDataRate.postValue(i)
                    val size = pendingListeners.size
                    var i2 = 0
                    while (i2 < size) {
                        val listener = pendingListeners[i2]
                        i2++
                        try {
                            listener.onStatus(i, j)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    override fun onData(bArr: ByteArray) {
        when (this.mode) {
            0 -> dispatchData(bArr)
            else -> {
                // Raw bytes are written to the log file only while reconnectPending is set. A
                // failed write is logged, and parsing and listeners still go ahead.
                if (GnssManager.reconnectPending) {
                    try {
                        FileRecorder.writeData(bArr)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                try {
                    // A failure in gnssSource is also only logged, so listeners get every chunk.
                    GnssManager.gnssSource.processData(bArr)
                } catch (e2: Exception) {
                    e2.printStackTrace()
                }
                val pendingListeners = GnssManager.listeners
                synchronized(pendingListeners) {
                    val size = pendingListeners.size
                    var i = 0
                    while (i < size) {
                        val listener = pendingListeners[i]
                        i++
                        try {
                            listener.onData(bArr)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }
}
