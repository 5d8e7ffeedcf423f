package app.gnss

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.MutableLiveData
import app.callbacks.WakeLockHolder
import app.database.gnss.GnssInstrumentModel
import app.gnss2.ConnectionListener
import app.gnss2.ConnectionState
import app.gnss2.NmeaOutput
import app.gnss3.FixType
import app.gnss3.NmeaParser
import app.gnss3.GnssFixListener
import app.gnss4.RtcmParser
import app.ntrip.NtripClient
import app.tilt.CorrectionInfo
import app.tilt.SlantListener
import app.tilt.TiltStatus
import com.jalvilin.gnssshare.LocationShareServer
import com.google.android.gms.maps.model.LatLng
import geodesy.GeodesicUtils
import kotlin.math.abs
import np.com.softwel.swmaps.App
import app.callbacks.Prefs

object GnssManager : GnssFixListener, SlantListener {
    var connection: NmeaOutput?= null
    internal var secondaryConnection: NtripClient ?= null

    var lastConnectTime: Long = 0L
    var reconnectPending = false
    var lastSecondaryConnectTime: Long = 0L
    var tiltCompEnabled: Boolean?= null
    var lastStatus: TiltStatus?= null
    var lastSlantAp: CorrectionInfo?= null
    val listeners: ArrayList<ConnectionListener> = ArrayList()
    var onIdle: () -> Unit = {}
    val instrumentModel = MutableLiveData<GnssInstrumentModel?>(null)
    val antennaHeight = MutableLiveData<Double?>(0.0)
    val gnssListeners = ArrayList<ConnectionListener>()

    //fix type related
    // 1. Bytes received from the receiver in the last second
    val receiverDataRate: MutableLiveData<Int> = MutableLiveData(0)

    // 2. Battery level reported by the receiver, -1 when unknown
    val batteryLevel: MutableLiveData<Int> = MutableLiveData(-1)

    val connectionState = MutableLiveData(ConnectionState.NotConnected)
    val slantAvailable = MutableLiveData(false)

    //nmea related
    val correctionDataRate: MutableLiveData<Int> = MutableLiveData(0)

    val secondaryConnectionState = MutableLiveData(ConnectionState.NotConnected)

    // Single GNSS source for this app instance.
    val gnssSource = NmeaParser(LocationSource.ExternalGnss, this)

    var primaryLocation: GnssFix = GnssFix(LocationSource.ExternalGnss)
    var secondaryLocation: GnssFix = GnssFix(LocationSource.ExternalGnss)
    val locationShareServer = LocationShareServer("SW Maps")
    val wakeLock =  WakeLockHolder("GnssSystem")

    /**
     * Every handler compares connection.listener by identity, so events from a connection that was
     * replaced or cleared by disconnect() are ignored. The events then go on to ConnectionRelay(1):
     * raw log, parser and GnssManager.listeners.
     */
    val primaryCallback: ConnectionListener = object : ConnectionListener {
        private val relay = ConnectionRelay(1)

        override fun onData(data: ByteArray) {
            if (connection?.listener !== primaryCallback) {return} // Discard data if this connection is no longer the active one
            relay.onData(data)
            checkTimeouts()
        }

        override fun onConnected() {
            if (connection?.listener === primaryCallback) {
                connectionState.postValue(ConnectionState.Connected)
                relay.onConnected()
            }
        }

        // After disconnect() has cleared the connection, the closing stream's disconnect still
        // reaches the relay, which closes the raw log and releases the wake lock.
        override fun onDisconnected(stream: NmeaOutput) {
            if (connection == null || connection?.listener === primaryCallback) {
                connectionState.postValue(ConnectionState.NotConnected)
                Log.e("Disconnected", "Primary Disconnected")
                relay.onDisconnected(stream)
            }
        }

        override fun onError(stream: NmeaOutput, e: Exception) {
            if (connection?.listener === primaryCallback) {
                connectionState.postValue(ConnectionState.NotConnected)
                relay.onError(stream, e)
            }
        }

        override fun onStatus(count: Int, time: Long) {
            if (connection?.listener === primaryCallback) {
                relay.onStatus(count, time)
            }
        }

        override fun onBatteryLevel(level: Byte) {
            if (connection?.listener === primaryCallback) {
                relay.onBatteryLevel(level)
            }
        }
    }

    /**
     * The correction stream: ConnectionRelay(0) writes its bytes to the receiver and the RTCM
     * parser and tells GnssManager.gnssListeners.
     */
    val secondaryCallback: ConnectionListener = object : ConnectionListener {
        private val relay = ConnectionRelay(0)

        override fun onData(data: ByteArray) {
            if (secondaryConnection?.listener !== secondaryCallback) {return} // Discard data if this connection is no longer the active one
            relay.onData(data)
            checkTimeouts()
        }

        override fun onConnected() {
            if (secondaryConnection?.listener === secondaryCallback) {
                secondaryConnectionState.postValue(ConnectionState.Connected)
                relay.onConnected()
            }
        }

        override fun onDisconnected(stream: NmeaOutput) {
            if (secondaryConnection?.listener === secondaryCallback) {
                secondaryConnection = null
                secondaryConnectionState.postValue(ConnectionState.NotConnected)
                Log.e("Disconnected", "Secondary Disconnected")
                relay.onDisconnected(stream)
            }
        }

        override fun onError(stream: NmeaOutput, e: Exception) {
            if (secondaryConnection?.listener === secondaryCallback) {
                secondaryConnection = null
                secondaryConnectionState.postValue(ConnectionState.NotConnected)
                relay.onError(stream, e)
            }
        }

        override fun onStatus(count: Int, time: Long) {
            if (secondaryConnection?.listener === secondaryCallback) {
                relay.onStatus(count, time)
            }
        }
    }

    /**
     * Runs after each received chunk and once a second from GnssThread. A link still Connecting after 10 s is dropped: the
     * primary through disconnect(), the secondary by restarting and clearing it.
     */
    fun checkTimeouts() {
        connection?.buffer?.update()
        secondaryConnection?.buffer?.update()

        val currentTime = System.currentTimeMillis()

        if (connectionState.value == ConnectionState.Connecting &&
            (currentTime - lastConnectTime > 10000)) {
            disconnect()
        }

        if (secondaryConnectionState.value == ConnectionState.Connecting &&
            (currentTime - lastSecondaryConnectTime > 10000)
        ) {
            secondaryConnection?.restart(false)
            secondaryConnection = null
            secondaryConnectionState.postValue(ConnectionState.NotConnected)
        }

        // connectionState is set through postValue, so its value can show the old state until the
        // main thread applies it. onIdle sees the change only after that.
        if (!hasActiveConnection()) {
            onIdle()
        }
    }

    init {
        val thread = GnssThread()
        Handler(Looper.getMainLooper()).post(MainRunnable())
        gnssSource.unicoreBuffer.store = this
        thread.start()
    }

    fun addConnectionListener(lis: ConnectionListener) {
        synchronized(gnssListeners) {
            if (!gnssListeners.contains(lis)) {
                gnssListeners.add(lis)
            }
        }
    }

    fun startConnection(output: NmeaOutput) {
        // Ignored while the current connection reports isReady(). Otherwise the new output
        // replaces it, with its flags and buffer counters reset before open().
        if (isPrimaryConnected()) {
            return
        }
        connection = output
        // The listener is set before open() so that events raised during opening pass the identity
        // check in primaryCallback.
        connection!!.listener = primaryCallback
        connection!!.running = true
        connection!!.stopped = false
        val buffer = connection!!.buffer
        buffer.firstTime = 0L
        buffer.count = 0
        buffer.lastTime = 0L
        connection!!.open()
    }

    /** Sends the instrument model's close commands, then disconnects. */
    suspend fun stopConnection() {
        CommandSender().sendCloseCommands()
    }

    fun disconnect() {
        connection?.restart(false)
        // Clearing the field makes late callbacks from the old connection fail the identity check.
        connection = null
        connectionState.postValue(ConnectionState.NotConnected)
    }

    fun isTiltCompEnabled(): Boolean {
        // Read from preferences once and cached, with a default of true. Later preference changes
        // are not seen while the field stays set.
        if (tiltCompEnabled == null) {
            tiltCompEnabled = Prefs.prefs.getBoolean("tiltCompEnabled", true)
        }
        return tiltCompEnabled?: false
    }

    fun isSecondaryConnected(): Boolean {
        // Uses the socket state, not secondaryConnectionState, so it can differ from the posted
        // state.
        return secondaryConnection?.isReady() ?: false
    }

    fun isPrimaryConnected(): Boolean {
        return connection?.isReady() ?: false
    }

    fun hasActiveConnection(): Boolean {
        return connectionState.value != ConnectionState.NotConnected ||
               secondaryConnectionState.value != ConnectionState.NotConnected
    }

    fun removeConnectionListener(lis: ConnectionListener) {
        synchronized(gnssListeners) {
            gnssListeners.remove(lis)
        }
    }

    fun setInstrumentModel(mdl: GnssInstrumentModel) {
        Log.e("MDL", "Instrument Model set to ${mdl.instrumentName}")
        // setValue must run on the main thread, unlike the postValue calls elsewhere.
        instrumentModel.value = mdl
    }

    /**
     * Forwards a received location to the UI.
     */
    override fun onSnrReceived(location: GnssFix) {
        LocationManager2.dispatchToUi(location)
    }

    override fun onFixUpdated(location: GnssFix, adjust: Boolean) {
        val height = antennaHeight.value?: 0.0
        location.antennaHeight = height

        //subtract antenna height and add the rtcm antenna offset to altitude, msl and undulation
        var heightShift = -height
        val fixType = location.fixType
        if (fixType ==  FixType.RtkFix || fixType ==  FixType.RtkFloat) {
            if (RtcmParser.applyBaseAntennaOffset.value == true) {
                heightShift += (RtcmParser.currentAntenna.value?.u?: 0.0)/1000
            }
        }
        location.altitude = location.altitude + heightShift
        location.mslHeight = location.mslHeight + heightShift
        // A zero undulation is treated as absent and left at zero.
        if (location.undulation != 0.0) {
            location.undulation = location.undulation + heightShift
        }

        //setting baseline length to the rtcm position if secondary gnss is connected
        location.baselineLength = 0.0
        if (isSecondaryConnected()) {
            val rtcmLocation = RtcmParser.position.value?.let {
                LatLng(it.latitude, it.longitude)
            }
            // An RTCM position of exactly 0,0 counts as unset, leaving the baseline at 0.
            if (rtcmLocation != null &&
                (rtcmLocation.latitude != 0.0 || rtcmLocation.longitude != 0.0)) {
                location.baselineLength =
                    GeodesicUtils.distance(location.latLng, rtcmLocation)
            }
        }

        val slantApTime = lastSlantAp?.timestamp?: 0L
        val errorEstimateTime = lastStatus?.timestamp?: 0L
        val currentTimestamp = System.currentTimeMillis()
        // Status and correction are attached only if stamped within 1 s of now, in either
        // direction.
        if (
            abs(errorEstimateTime - currentTimestamp) < 1000
        ) {
            location.errorEstimate = lastStatus
        }
        if (
            abs(slantApTime - currentTimestamp) < 1000
        ) {
            location.correction = lastSlantAp
        }

        primaryLocation = location.copy() //update primary location
        secondaryLocation = location.copy() //copy to secondary location

        // With tilt compensation on and a valid correction within 2 s, sharing and mock location
        // are left to onSlantAp. An invalid correction, or none that recent, lets the plain fix
        // through here.
        if ((isTiltCompEnabled() && (abs(slantApTime - currentTimestamp) <= 2000)) &&
            (lastSlantAp == null || lastSlantAp!!.valid)) {
            return
        }

        //share the primary location copy
        locationShareServer.shareLocation(
            App.appContext,
            primaryLocation.toLocation()
        )

        //mock location
        LocationManager2.mockLocation(location)
    }

    override fun onSlantAp(slantAP: CorrectionInfo) {
        this.lastSlantAp = slantAP

        this.slantAvailable.postValue(true)

        // Other Listeners
        for (lis in synchronized(listeners) { listeners.toList() }) {
            try {
                (lis as? SlantListener)?.onSlantAp(slantAP)
            } catch (exp: Exception) {
                // listener errors are ignored
            }
        }

        if (!isTiltCompEnabled()) {
            return
        }


        if (!slantAP.valid) {
            //no valid slant position
            return
        }

        //secondary location copy
        val slantLocation = secondaryLocation.copy()

        slantLocation.latitude = slantAP.latitude
        slantLocation.longitude = slantAP.longitude

        // Height Calculation
        var heightShift = slantAP.height - slantLocation.altitude

        // If the primary fix is RTK, apply the RTCM Up offset
        val fixType = primaryLocation.fixType
        if (fixType == FixType.RtkFix || fixType == FixType.RtkFloat) {
            if (RtcmParser.applyBaseAntennaOffset.value == true) {
                heightShift += (RtcmParser.currentAntenna.value?.u ?: 0.0) / 1000.0
            }
        }

        // Apply Corrections
        slantLocation.altitude = slantLocation.altitude + heightShift
        slantLocation.mslHeight = slantLocation.mslHeight + heightShift

        // If we have undulation, shift that too to maintain vertical alignment
        if (slantLocation.undulation != 0.0) {
            slantLocation.undulation = slantLocation.undulation + heightShift
        }

        slantLocation.latitudeError = slantAP.latitudeError
        slantLocation.longitudeError = slantAP.longitudeError
        slantLocation.elevationError = slantAP.heightError

        slantLocation.correction = slantAP
        // From here primaryLocation holds the tilted position until the next fix replaces it.
        this.primaryLocation = slantLocation

        // Share the slant location
        locationShareServer.shareLocation(
            App.appContext,
            primaryLocation.toLocation()
        )

        //mock location with slantPosition
        LocationManager2.mockLocation(primaryLocation)
    }

    /**
     * Handler for status information sent by the tilt receiver.
     */
    override fun onStatusUpdate(status: TiltStatus) {
        slantAvailable.postValue(true)
        this.lastStatus = status
        primaryLocation.errorEstimate = status

        // The status count divided by 1000 becomes the antenna height. It is posted only when
        // changed, while primaryLocation is updated at once.
        if(antennaHeight.value != status.count/1000.0) {
            antennaHeight.postValue(status.count/1000.0)
            primaryLocation.antennaHeight = status.count/1000.0
        }

        for (lis in synchronized(listeners) { listeners.toList() }) {
            try {
                (lis as? SlantListener)?.onStatusUpdate(status)
            } catch (exp: Exception) {
                // listener errors are ignored
            }
        }
    }
}
