/*
 * Runs an external GPS link as an Android foreground service and relays fixes and NTRIP correction
 * traffic between the receiver and the rest of the app. The connection, the NTRIP client, the
 * connected flags and the listener lists live in the companion object, so they outlive any one
 * service instance and callers can read them without binding. StartGpsConnection has to run before
 * the service starts, because onStartCommand returns early when there is no connection. Each
 * connect, disconnect or location event updates the flags, goes out to the registered listeners
 * and refreshes one ongoing notification, and a GPS disconnect also closes NTRIP and stops the
 * service.
 */
package np.com.softwel.swmaps.gps

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.google.android.material.navigation.NavigationView
import java.io.IOException
import np.com.softwel.swmaps.App
import np.com.softwel.swmaps.CoordinateFormatter
import np.com.softwel.swmaps.MapsActivity
import np.com.softwel.swmaps.MapsRegistry
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.gps.GpsConnection.GpsListener
import np.com.softwel.swmaps.gps.NtripClient.NtripListener

class GpsConnectionService : Service(), GpsListener, NtripListener {
    private val binder: LocalBinder
    /**
     * The notification, its PendingIntent request code and the cancel call in onDestroy all use
     * this id, so each showNotification call replaces the same notification.
     */
    private val notificationId = 415

    companion object {
        var gpsConnection: GpsConnection? = null
        private var ntripClient: NtripClient? = null

        /**
         * These flags change only in the connect and disconnect callbacks below, and onDestroy
         * does not reset them.
         */
        private var gpsConnected = false
        private var ntripConnected = false

        fun isConnected(): Boolean {
            return gpsConnected
        }

        fun GetNtripClient(): NtripClient? {
            return ntripClient
        }

        fun IsNtripConnected(): Boolean {
            return ntripConnected
        }

        /**
         * Listeners are called in the order they were added; a listener added twice is called
         * twice, and each remove call drops only its first copy.
         */
        val gpsListeners = ArrayList<GpsListener>()
        val ntripListeners = ArrayList<NtripListener>()

        fun AddNtripListener(lis : NtripListener) {
            ntripListeners.add(lis)
        }

        fun RemoveNtripListener(lis : NtripListener) {
            ntripListeners.remove(lis)
        }

        fun AddGpsListener(lis : GpsConnection.GpsListener) {
            gpsListeners.add(lis)
        }

        fun RemoveGpsListener(lis : GpsConnection.GpsListener) {
            gpsListeners.remove(lis)
        }

        /**
         * This only creates the connection; onStartCommand opens it and attaches this service as
         * its listener.
         */
        fun StartGpsConnection(type : GpsType, connection : GpsSource, dec : Double, logFile : String) {
            gpsConnection = GpsConnection(connection, type, dec, logFile)
        }

        // Forwards correction data received from the NTRIP caster to the GPS device
        private val ntripCallback = fun(bytes : ByteArray) {
            // Corrections that arrive while no GPS connection exists are dropped.
            gpsConnection?.let {
                val nt = it.ntripClient
                nt?.send(bytes)
            }
        }
    }

    constructor() {
        binder = LocalBinder()
    }

    inner class LocalBinder : Binder() {
        val service: GpsConnectionService
            get() = this@GpsConnectionService
    }

    override fun onGpsConnected() {
        // The flag is set before the listeners run, so isConnected() already returns true inside
        // their callbacks.
        gpsConnected = true
        gpsConnection!!.notifyConnected()
        for (l in gpsListeners) {
            l.onGpsConnected()
        }
        // The title follows the live NTRIP state: with a connected client it names NTRIP,
        // otherwise it is the plain GPS text.
        val rid = if(ntripClient?.isConnected == true) R.string.external_gps_connected_ntrip else R.string.external_gps_connected
        showNotification(App.appContext, getResources().getString(rid), "")
    }

    override fun onGpsDisconnected() {
        gpsConnected = false
        for (l in gpsListeners) {
            l.onGpsDisconnected()
        }
        // Menu changes have to run on the UI thread, so MenuHider is posted through the map
        // activity; nothing runs if no activity is registered.
        MapsRegistry.mapController()?.activityReference()?.get()?.runOnUiThread(MenuHider)

        ntripClient?.let {
            it.disconnect()
            ntripClient = null
        }
        // stopSelf leads to onDestroy, which stops the GPS connection and cancels the
        // notification.
        stopSelf()
    }

    override fun onNtripConnected() {
        ntripConnected = true
        for (l in ntripListeners) {
            l.onNtripConnected()
        }
        showNotification(App.appContext, App.appContext.getString(R.string.external_gps_connected_ntrip), "")
    }

    override fun onNtripDisconnected() {
        ntripConnected = false
        for (l in ntripListeners) {
            l.onNtripDisconnected()
        }
        showNotification(App.appContext, App.appContext.getString(R.string.external_gps_connected), "")
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onDestroy() {
        super.onDestroy()
        gpsConnection?.Stop()

        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mgr.cancel(notificationId)
    }

    /**
     * Returns START_NOT_STICKY whenever there is no connection or opening it fails, so the system
     * does not restart a service that has nothing to run.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if(gpsConnection == null)
            return START_NOT_STICKY

        try {
            // Start runs before AddListener, so if Start throws IOException no listener is
            // attached.
            gpsConnection!!.Start()
        } catch (e: IOException) {
            e.printStackTrace()
            return START_NOT_STICKY
        }

        gpsConnection!!.AddListener(this)

        // A client left from an earlier connectNtrip is reconnected here; if that fails the method
        // returns START_NOT_STICKY even though the GPS link is already open.
        ntripClient?.let {
            try {
                it.connect()
            } catch (e: IOException) {
                e.printStackTrace()
                return START_NOT_STICKY
            }
            ntripClient!!.AddListener(this)
        }

        return START_STICKY;
    }

    override fun onNtripTimeUpdate(time : Long) {
        for (l in ntripListeners) {
            l.onNtripTimeUpdate(time)
        }
    }

    override fun onNtripData(data : ByteArray) {
        for (l in gpsListeners) {
            l.onNtripData(data)
        }
    }

    /**
     * Time of the last position report sent to the caster. At zero, the first eligible fix is sent
     * at once.
     */
    private var lastNtripSendTime : Long = 0

    override fun onLocationUpdate(lat: Double, lon: Double, alt: Double, mSats : Int) {
        // An all-zero fix is treated as no fix and never reaches the listeners, the map or the
        // notification.
        if(lat == 0.0 && lon == 0.0 && alt == 0.0)
            return

        for (l in gpsListeners) {
            l.onLocationUpdate(lat, lon, alt, mSats)
        }

        ntripClient?.let {
            if(it.isConnected && it.NeedsUpdate()) {
                // Position reports are throttled: with the last send at 10000 ms, a fix at 14000
                // is skipped (4000 is not over 4500) and a fix at 14600 is sent.
                if(System.currentTimeMillis() - lastNtripSendTime > 4500) {
                    lastNtripSendTime = System.currentTimeMillis()
                    it.send(gpsConnection!!.data.ntripRequest.toByteArray())
                }
            }
        }

        // Element 0 and element 1 fill the first two slots of the location text.
        val coords = CoordinateFormatter.instance.toCoordinates(lat, lon, false)

        val dop = gpsConnection!!.data.description
        CoordinateFormatter.instance.formatAltitude(gpsConnection!!.data.getAccuracy())

        val bodyText = getResources().getString(R.string.external_gps_location, coords[0], coords[1],
                CoordinateFormatter.instance.formatAltitude(alt), dop)

        val l = Location(LocationManager.GPS_PROVIDER)
        l.latitude = lat
        l.longitude = lon
        l.altitude = alt
        l.accuracy = gpsConnection!!.data.getAccuracy().toFloat()
        l.time = gpsConnection!!.data.time
        // When the receiver has supplied no time (0), the device clock is used instead.
        if(l.time == 0L)
            l.time = System.currentTimeMillis()
        // The map's location listener gets the same fix as an ordinary Location, with the
        // receiver's accuracy and the satellite count.
        MapsRegistry.locationListener()?.onLocation(l, mSats)

        val rid = if (ntripClient?.isConnected == true) R.string.external_gps_connected_ntrip else R.string.external_gps_connected
        showNotification(App.appContext, getResources().getString(rid), bodyText)
    }

    /**
     * Replaces any existing client and disconnects the old one first only if it is connected.
     */
    fun connectNtrip(address: String, port: Int, mountPoint: String, user: String,
                     password: String, tls: Boolean) {
        ntripClient?.let {
            if(it.isConnected) {
                it.disconnect()
            }
        }
        ntripClient = NtripClient(address, port, mountPoint, user, password, tls)
        ntripClient!!.setCallback(ntripCallback)
        if (ntripClient != null) {
            try {
                // A failed connect is only printed; the listener is still added, and the
                // notification below shows whether the connection actually came up.
                ntripClient!!.connect()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            ntripClient!!.AddListener(this)

            val rid = if(ntripClient?.isConnected == true) R.string.external_gps_connected_ntrip else R.string.external_gps_connected
            showNotification(App.appContext, getResources().getString(rid), "")
        }
    }

    fun disconnectNtrip() {
        ntripClient?.let {
            it.disconnect()
            ntripClient = null
        }
        // ntripClient is always null here, so the plain GPS title is always chosen.
        val rid = if(ntripClient?.isConnected == true) R.string.external_gps_connected_ntrip else R.string.external_gps_connected
        showNotification(App.appContext, getResources().getString(rid), "")
    }

    /**
     * Tapping the notification reopens MapsActivity with the "ExternalGPS" extra; the CLEAR_TOP
     * and SINGLE_TOP flags reuse a running instance rather than stacking a new one.
     */
    fun showNotification(ctx : Context, msg: String, coordText : String) {
        var intent = Intent(ctx, MapsActivity::class.java)
        var b = Bundle()
        b.putString("ExternalGPS", "GPS")
        intent.putExtras(b)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        val pendingIntent = PendingIntent.getActivity(ctx, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val channel_id = MapsRegistry.notificationChannelId()
        val nb = NotificationCompat.Builder(ctx, channel_id)
        nb.setContentTitle("SW Maps")
        nb.setContentText(msg)
        nb.setContentIntent(pendingIntent)
        nb.setSmallIcon(R.drawable.ic_my_location_white_48dp)
        val bm = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        nb.setLargeIcon(bm)
        nb.priority = NotificationCompat.PRIORITY_MAX
        nb.setAutoCancel(true)

        var bigTextStyle = NotificationCompat.BigTextStyle()
        bigTextStyle.bigText("$msg\n$coordText")
        nb.setStyle(bigTextStyle)

        var notification: Notification
        notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) nb.build() else nb.notification
        // These flags stop the user from swiping or clearing the notification.
        notification.flags = notification.flags or (Notification.FLAG_NO_CLEAR or Notification.FLAG_ONGOING_EVENT)
        // Calling startForeground on every update keeps the service in the foreground and swaps in
        // the new content under the same id.
        startForeground(notificationId, notification)
    }

    /**
     * Finds the navigation view in the current map activity and hides the NTRIP menu item; if any
     * step in the lookup yields null, it does nothing.
     */
    private object MenuHider : Runnable {
        override fun run() {
            val nv = MapsRegistry.mapController()?.activityReference()?.get()?.`_$_findCachedViewById`(R.id.my_navigation_view) as NavigationView?
            nv?.let {
                val m = it.getMenu()
                m?.let {
                    val i = it.findItem(R.id.nav_gps_ntrip)
                    i?.let {
                        it.setVisible(false)
                    }
                }
            }
        }
    }
}
