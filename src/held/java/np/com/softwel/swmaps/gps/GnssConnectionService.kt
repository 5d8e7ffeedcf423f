/*
 * Runs an Android foreground service that owns one external GNSS session and an optional NTRIP
 * correction client, both kept in companion-object statics so other code can reach them without
 * binding. A caller first runs connect() to store a new GnssSession, then starts the service,
 * whose onStartCommand opens the session, makes the service its consumer host and connects any
 * NTRIP client. Session callbacks update GpsState, the ongoing notification and the registered
 * GnssListeners. NTRIP callbacks fan out to NtripListeners, and correction bytes flow through
 * bytesHandler into the session's consumer. Both onError and onDisconnected tear down NTRIP,
 * logging and the session, then call stopSelf.
 */
package np.com.softwel.swmaps.gps

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.widget.Toast

import androidx.core.app.NotificationCompat

import java.io.IOException

import k0.ByteConsumer
import k0.ConnectionSource
import k0.ConnectionType
import k0.GnssListener
import k0.GnssPoint
import k0.GnssSession
import k0.GpsState
import k0.LogManager
import k0.LogWriter
import k0.NtripClient
import k0.NtripListener
import k0.NtripListenerHost
import k0.StatusTracker

import np.com.softwel.swmaps.App
import np.com.softwel.swmaps.MapsActivity
import np.com.softwel.swmaps.R

import v.AppState
import v.CoordinateFormatter

class GnssConnectionService : Service(), GnssListener, NtripListenerHost, NtripListener {

    /**
     * Points whose latitude, longitude and altitude are all exactly 0.0 are dropped, so the
     * notification keeps the last real position.
     */
    override fun onPoint(point: GnssPoint) {
        if (point.lat() == 0.0 && point.lon() == 0.0 && point.alt() == 0.0) return

        val client = ntripClient

        if (client != null && client.isConnected) {
            // lastUpdate moves forward only when the client is connected, asks for GGA and at
            // least 4500 ms have passed since the last move.
            if (client.shouldSendGga() && System.currentTimeMillis() - lastUpdate > 4500L) {
                lastUpdate = System.currentTimeMillis()
            }
        }

        // The first two entries of the formatted result fill the first two placeholders of the
        // resource string, followed by the formatted altitude and the fix name.
        val coords = CoordinateFormatter.formatCoordinates(
            point.lat(),
            point.lon(),
            false
        )

        val coordInfo = resources.getString(
            R.string.external_gps_location,
            coords[0],
            coords[1],
            CoordinateFormatter.formatAltitude(point.alt()),
            point.fix.Name
        )

        // The title follows the client's live isConnected state, not the ntripConnected field, so
        // it matches the socket even if a callback was missed.
        val ntripConnected = ntripClient?.isConnected == true

        val title = if (ntripConnected) {
            resources.getString(R.string.external_gps_connected_ntrip)
        } else {
            resources.getString(R.string.external_gps_connected)
        }

        showNotification(App.appContext, title, coordInfo)
    }

    override fun onBytesRead(totalBytes: Long) {
        // Each fan-out walks a copy taken under the list's lock. Listeners can then add or remove
        // themselves during a callback, and no lock is held while their code runs.
        for (listener in synchronized(ntripListeners) { ntripListeners.toList() }) {
            listener.onBytesRead(totalBytes)
        }
    }

    override fun onNtripConnected() {
        // This field backs isNtripConnected(). It is set only here and cleared only in
        // onNtripDisconnected.
        ntripConnected = true
        for (listener in synchronized(ntripListeners) { ntripListeners.toList() }) {
            listener.onNtripConnected()
        }
        // Update the notification so it shows the NTRIP status.
        showNotification(App.appContext, App.appContext.getString(R.string.external_gps_connected_ntrip), "")
    }

    override fun onData(data: ByteArray) {
        // writes data to log file
        LogManager.write(data)
        // Raw receiver bytes go to the log first, then to GpsState for parsing.
        GpsState.writeBytes(data)
    }

    override fun onError(ex: Exception) {
        // Listeners see the error only after the state is marked disconnected and GpsState is
        // reset, so any query they make already reports no connection.
        connected = false
        GpsState.reset()

        // Notify listeners of the error
        for (listener in synchronized(listeners) { listeners.toList() }) {
            listener.onError(ex)
        }

        LogManager.stop()

        ntripClient?.close()
        ntripClient = null
        val session = connection
        // The static is cleared before close(). If closing leads to onDisconnected, that call
        // finds null and returns at its first line instead of tearing down twice.
        connection = null
        session?.close()

        ex.printStackTrace()

        // The toast is posted only while the map activity is still reachable, and it runs on that
        // activity's UI thread.
        val mapsContext = AppState.mapActivityRef()?.activityReference()?.get()
        mapsContext?.runOnUiThread(::showConnectionFailedToast)
        stopSelf()
    }

    override fun onNtripDisconnected() {
        ntripConnected = false
        for (listener in synchronized(ntripListeners) { ntripListeners.toList() }) {
            listener.onNtripDisconnected()
        }

        // Reset notification back to connected-only state when NTRIP drops but GNSS session may still be active
        showNotification(App.appContext, App.appContext.getString(R.string.external_gps_connected), "")
    }

    override fun onConnected() {
        connected = true
        // This needs connect() to have stored a session; with none, the !! throws. The session is
        // started before any listener hears of the connection.
        val session = connection!!
        session.start()

        // Notify listeners of new connection
        for (listener in synchronized(listeners) { listeners.toList() }) {
            listener.onConnected()
        }

        // Switch the GPS source to the external instrument
        GpsState.setSource(ConnectionSource.External)
        StatusTracker.reset()

        val ntripConnected = ntripClient?.isConnected == true

        val title = if (ntripConnected) {
            resources.getString(R.string.external_gps_connected_ntrip)
        } else {
            resources.getString(R.string.external_gps_connected)
        }

        showNotification(App.appContext, title, "")
    }

    override fun onDisconnected() {
        // This guard makes repeat calls, and calls after onError, do nothing.
        if (connection == null) return

        connected = false

        GpsState.reset()

        // Notify listeners of disconnection
        for (listener in synchronized(listeners) { listeners.toList() }) {
            listener.onDisconnected()
        }

        ntripClient?.close()
        ntripClient = null

        LogManager.stop()

        // With the static cleared before stopSelf, the close in onDestroy is skipped on this path.
        connection = null

        // Switch the GPS source back to the internal receiver
        GpsState.setSource(ConnectionSource.Internal)
        StatusTracker.stop()
        val mapsContext = AppState.mapActivityRef()?.activityReference()?.get()
        mapsContext?.runOnUiThread(::showDisconnectedToast)
        stopSelf()
    }

    override fun onMessage(msg: String) {
        for (listener in synchronized(ntripListeners) { ntripListeners.toList() }) {
            listener.onMessage(msg)
        }
    }

    fun cancelNotification() {
        val ns = Context.NOTIFICATION_SERVICE
        val nMgr = getSystemService(ns) as NotificationManager
        // This removes the notification under the same id that showNotification passes to
        // startForeground.
        nMgr.cancel(notificationId)
    }

    /**
     * Any previous client is closed only if it is connected, and then replaced. If connect throws,
     * the exception is printed, the host is still set and the notification falls back to the plain
     * connected text.
     */
    @Suppress("unused")
    fun connectNtrip(
        address: String,
        port: Int,
        mountPoint: String,
        user: String,
        password: String,
        sendGGA: Boolean
    ) {
        ntripClient?.takeIf { it.isConnected }?.close()

        ntripClient = NtripClient(
            address, port,
            mountPoint, user,
            password, sendGGA
        ).also {
            // The data handler is set before connect, so the first correction bytes already have a
            // route to the session.
            it.setDataHandler(bytesHandler)
        }

        ntripClient?.let {
            try {
                it.connect()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
            it.setHost(this)

            // Update notification so the user sees the NTRIP status
            val connectedText = if (it.isConnected) getString(R.string.external_gps_connected_ntrip) else getString(R.string.external_gps_connected)

            showNotification(App.appContext, connectedText, "")
        }
    }


    private var lastUpdate = 0L

    private val binder = LocalBinder()

    /**
     * The same id is used for every notification, so each showNotification call replaces the one
     * before it.
     */
    private val notificationId = 415

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * For in-process binding, bound clients get the running service instance directly.
     */
    inner class LocalBinder : Binder() {
        val service: GnssConnectionService
            get() = this@GnssConnectionService
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without a session stored by connect(), the service starts nothing and asks not to be
        // restarted.
        if (connection == null) return START_NOT_STICKY

        // Showing the notification first puts the service in the foreground before the possibly
        // slow open.
        showNotification(App.appContext, "GNSS Service Started", "")

        try {
            connection!!.open()
        } catch (ex: IOException) {
            ex.printStackTrace()
            cancelNotification()
            return START_NOT_STICKY
        }
        // The consumer host is set only after a successful open.
        connection!!.consumer().setHost(this)

        // If the NTRIP connect throws, the notification is cancelled and START_NOT_STICKY is
        // returned.
        ntripClient?.let {
            try {
                it.connect()
            } catch (ex: IOException) {
                ex.printStackTrace()
                cancelNotification()
                return START_NOT_STICKY
            }
            it.setHost(this)
        }

        return START_STICKY
    }

    /**
     * Each call builds a fresh notification that reopens MapsActivity with the "ExternalGPS"
     * extra. SINGLE_TOP with CLEAR_TOP reuses a running instance, and startForeground refreshes
     * the foreground state.
     */
    @SuppressLint("ObsoleteSdkInt", "UnspecifiedImmutableFlag")
    fun showNotification(ctx: Context, msg: String, coordText: String) {
        val intent = Intent(ctx, MapsActivity::class.java)
        val bundle = Bundle()
        bundle.putString("ExternalGPS", "GPS")
        intent.putExtras(bundle)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // From Android 12 (API S), a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
        // is added there.
        val flag = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT
        else PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent
            .getActivity(
                applicationContext,
                0, intent, flag
            )
        val notificationBuilder = NotificationCompat.Builder(ctx, AppState.channelId())
            .setContentTitle(ctx.getString(R.string.app_name))
            .setContentText(msg)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_my_location_white_48dp)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)

        // The expanded text puts the status on one line and the coordinates on the next. An empty
        // coordText leaves only a trailing newline.
        notificationBuilder.setStyle(
            NotificationCompat.BigTextStyle().bigText("$msg\n$coordText")
        )

        val notification = notificationBuilder.build()
        // These flags keep the user from swiping the notification away while the service runs.
        notification.flags = notification.flags or
                Notification.FLAG_ONGOING_EVENT or
                Notification.FLAG_NO_CLEAR
        startForeground(notificationId, notification)
    }

    @Suppress("unused")
    fun disconnectNtrip() {
        // This call does not clear ntripConnected; only onNtripDisconnected does.
        ntripClient?.close()
        ntripClient = null

        showNotification(App.appContext, resources.getString(R.string.external_gps_connected), "")
    }

    override fun onDestroy() {
        cancelNotification()
        // This closes only a session that the error and disconnect paths have not already cleared.
        connection?.close()
        super.onDestroy()
    }

    /**
     * These statics outlive any one service instance and are shared by every caller.
     */
    companion object {
        private var connection: GnssSession? = null
        private var ntripClient: NtripClient? = null

        private var connected: Boolean = false
        private var ntripConnected: Boolean = false

        /**
         * These lists are guarded by their own lock. Each callback walks a copy taken under
         * that lock.
         */
        private val listeners = ArrayList<GnssListener>()
        private val ntripListeners = ArrayList<NtripListener>()

        // Logs the received correction bytes and forwards them to the GNSS connection
        private val bytesHandler: (ByteArray) -> Unit = { bytes ->
            LogWriter.write(bytes)
            connectionSession()?.consumer()?.onBytes(bytes)
        }

        private fun showConnectionFailedToast() {
            Toast.makeText(App.appContext, "GNSS Instrument Connection Failed!", Toast.LENGTH_SHORT).show()
        }

        private fun showDisconnectedToast() {
            Toast.makeText(App.appContext, "GNSS Instrument Disconnected!", Toast.LENGTH_SHORT).show()
        }

        fun addListener(lis: GnssListener) {
            synchronized(listeners) { listeners.add(lis) }
        }

        fun addNtripListener(lis: NtripListener) {
            synchronized(ntripListeners) { ntripListeners.add(lis) }
        }

        fun removeListener(lis: GnssListener) {
            synchronized(listeners) { listeners.remove(lis) }
        }

        fun removeNtripListener(lis: NtripListener) {
            synchronized(ntripListeners) { ntripListeners.remove(lis) }
        }

        fun isConnected(): Boolean {
            return connected
        }

        fun connectionSession(): GnssSession? {
            return connection
        }

        /**
         * The live list is returned, so callers must synchronize on it while iterating, as the
         * callbacks do.
         */
        fun listenerList(): ArrayList<GnssListener> {
            return listeners
        }

        fun ntripClient(): NtripClient? {
            return ntripClient
        }

        fun isNtripConnected(): Boolean {
            return ntripConnected
        }

        fun ntripListenerList(): ArrayList<NtripListener> {
            return ntripListeners
        }

        fun setConnection(session: GnssSession?) {
            connection = session
        }

        /**
         * The session is only stored here; it is opened by onStartCommand. For example, a logFile
         * of "  " is blank, so no log starts, while "track.log" starts one after the old log is
         * stopped.
         */
        fun connect(
            type: ConnectionType,
            connection: ByteConsumer,
            height: Double,
            logFile: String
        ) {
            LogManager.stop()

            if (connectionSession() != null) {
                connectionSession()?.close()
                setConnection(null)
            }

            setConnection(GnssSession(connection, type, height))

            if (logFile.isNotBlank()) {
                LogManager.start(logFile)
            }
        }
    }

    /**
     * This callback and onConnectionLost are required by the interfaces but do nothing here.
     */
    override fun onFileStart(fileName: String, size: Long) {
        // Do nothing
    }

    override fun onConnectionLost() {
        // Do nothing
    }
}
