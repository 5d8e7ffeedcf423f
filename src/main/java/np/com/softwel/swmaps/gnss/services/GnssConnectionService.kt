/*
 * Keeps an Android service running while GnssManager reports a connection, and shows the
 * connection state in the fix notification. Construction points GnssManager.onIdle at stopIfIdle.
 * onCreate registers two ConnectionEventListener instances and onDestroy removes them, so they
 * live exactly as long as the service. onStartCommand and onDestroy set and clear the shared
 * running flag, and updateNotification builds its text from gnssRate and ntripCount.
 */
package np.com.softwel.swmaps.gnss.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

import app.gnss.GnssManager
import app.gnss.LocationManager2
import app.gnss3.FixType
import app.notify.ConnectionEventListener
import app.notify.NotificationHelper
import app.notify.ServiceBinder

import np.com.softwel.swmaps.R

class GnssConnectionService : Service() {

    private val binder = ServiceBinder()
    private fun notify(text: String) {
        // Uses the fix type of the last known location, or FixType.Invalid when no location has
        // been recorded yet.
        NotificationHelper.showFixNotification(this, text, LocationManager2.getLastLocation()?.fixType ?: FixType.Invalid)
    }

    /**
     * Also GnssManager's onIdle, which checkTimeouts calls once nothing is connected, so it must
     * not call checkTimeouts back.
     */
    fun stopIfIdle() {
        if (!GnssManager.hasActiveConnection()) {
            stopSelf()
        }
    }

    fun updateNotification(){
        StringBuilder().apply {
            if(GnssManager.isPrimaryConnected()) {
                append(getString(R.string.external_gnss_connected_rate_1, gnssRate))
                append('\n')
            }
            if(GnssManager.isSecondaryConnected()){
                append(getString(R.string.ntrip_connected, ntripCount))
                append('\n')
            }
        }.also {
            // trim drops the trailing newline, and when neither connection is up the notification
            // text is empty.
            notify(it.toString().trim())
        }
    }

    private val stateListener = ConnectionEventListener(this, 1)

    private val listener = ConnectionEventListener(this, 0)

    /**
     * updateNotification only reads these fields; this class never assigns them.
     */
    var gnssRate = 0
    var ntripCount = 0

    init {
        // Runs at construction, before onCreate, and replaces any handler an earlier instance set.
        GnssManager.onIdle = ::stopIfIdle
    }

    override fun onCreate() {
        Log.e("EXTGNSS", "Create GNSS Service")
        // Register the state listener only once
        synchronized(GnssManager.listeners) {
            if (!GnssManager.listeners.contains(stateListener)) {
                GnssManager.listeners.add(stateListener)
            }
        }
        GnssManager.addConnectionListener(listener)
        super.onCreate()
    }

    override fun onDestroy() {
        Log.e("EXTGNSS", "Destroy GNSS Service")
        running = false
        synchronized(GnssManager.listeners) {
            GnssManager.listeners.remove(stateListener)
        }
        GnssManager.removeConnectionListener(listener)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e("EXTGNSS", "Start GNSS Service")
        NotificationHelper.showFixNotification(this, "External GNSS Service Running!", FixType.Invalid)
        running = true
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    companion object {
        var running = false
    }

}
