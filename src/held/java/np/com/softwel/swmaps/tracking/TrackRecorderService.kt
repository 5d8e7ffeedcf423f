/*
 * Runs as a foreground service that records GNSS fixes into a track. It applies the same filter as
 * TrackFeatureService and takes its thresholds from that class. Each accepted fix goes to the
 * listeners; while a track is set and recording is on, the fix is first appended and the
 * notification shows the track length. Listener calls, layer updates and camera moves are then
 * posted to the activity's UI thread. All state is kept in the companion: listeners, flags, last
 * position, heading, speed and compass bearing. The companion also wraps the preferences for map
 * following, thresholds and track colour.
 */
package np.com.softwel.swmaps.tracking

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.google.android.gms.maps.model.LatLng

import gnss.EventBus
import gnss.GnssPoint
import gnss.GpsState
import gnss.LocationSource
import gnss.NtripListenerHost

import listeners.TrackObserver

import kotlin.math.abs
import kotlin.math.roundToInt

import model.LineStyleType

import np.com.softwel.swmaps.App
import np.com.softwel.swmaps.MapsActivity
import np.com.softwel.swmaps.R

import utils.AppConfig
import utils.AppState
import app.util.getDouble
import app.util.putDouble

class TrackRecorderService : Service(), NtripListenerHost, LocationSource.LocationListener {
    /**
     * The last fix added to the track. isValidPoint compares against it, and only recording
     * updates it.
     */
    private var lastPoint: GnssPoint? = null

    /**
     * Works like TrackFeatureService's notification but carries a "TrackRecorder" extra and uses
     * ID 8. Each recorded point replaces the notification text.
     */
    private fun showNotification(ctx: Context, msg: String) {
        val intent = Intent(ctx, MapsActivity::class.java)
        val bundle = Bundle()
        bundle.putString("TrackRecorder", "Track")
        intent.putExtras(bundle)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        val flag = if (Build.VERSION.SDK_INT >= 31)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else
            PendingIntent.FLAG_UPDATE_CURRENT

        // Request code 0 together with FLAG_UPDATE_CURRENT refreshes the extras of any existing
        // PendingIntent for this activity.
        val pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, flag)

        val builder = NotificationCompat.Builder(ctx, AppState.channelId())
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(msg)

        builder.setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.record_track_white_48dp)
            .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
            .setPriority(Notification.PRIORITY_MAX)

        val notification = builder.build()

        notification.flags = notification.flags or Notification.FLAG_NO_CLEAR or Notification.FLAG_ONGOING_EVENT
        // The ID must match the cancel(8) in onDestroy.
        startForeground(8, notification)
    }

    override fun onLocationChanged(point: GnssPoint) {
        if (!isValidPoint(point)) return

        // In forward-only mode the listeners are called directly on the calling thread, not posted
        // to the UI thread as below, and nothing is recorded.
        if (forwardOnly) {
            primaryListener?.onPointReceived(point)
            secondaryListener?.onPointReceived(point)
            return
        }

        if (currentTrack != null && recording) {
            // Int.MAX_VALUE means no accuracy limit is set; otherwise a limit of 5 accepts 4.9 and
            // rejects 5.0.
            if (getMinAccuracy() == Int.MAX_VALUE || point.accuracy() < getMinAccuracy()) {
                currentTrack!!.addPoint(point)
                // The track length is formatted into the recording_track_dist string.
                showNotification(App.appContext, getString(R.string.recording_track_dist, currentTrack!!.length()))
                // hasSpeed, lastSpeed (the bearing), lastLatLng and lastAltitude (the speed) are
                // set before the UI post, so the moveToLastPoint inside it sees this point's
                // values.
                hasSpeed = hasSpeed || point.bearing() != 0.0
                lastSpeed = point.bearing().toFloat()
                lastLatLng = LatLng(point.latitude(), point.longitude())
                lastAltitude = point.speed().toFloat()
                val size = currentTrack!!.pointCount()
                // When no activity is reachable, the count, layer and camera updates are skipped,
                // but the point stays in the track.
                AppState.mapFragment()?.activityRef()?.get()?.runOnUiThread {
                    secondaryListener?.onPointCountChanged(size)
                    primaryListener?.onPointCountChanged(size)
                    currentTrack?.let { AppState.mapFragment()?.trackLayer()?.update(it) }
                    moveToLastPoint(false)
                }
                // This is set once the UI work is queued, not once it has run.
                lastPoint = point
            }
        }

        // Every valid fix reaches the listeners whether or not it was recorded, but only when an
        // activity is reachable.
        AppState.mapFragment()?.activityRef()?.get()?.runOnUiThread {
            primaryListener?.onPointReceived(point)
            secondaryListener?.onPointReceived(point)
        }
    }

    /**
     * Reads TrackFeatureService's thresholds, which use the same preference keys as this class's
     * getters, so both services filter alike. The time gap uses abs, so a fix 1999 earlier or
     * later than the last one is rejected under the 2000 default.
     */
    fun isValidPoint(loc: GnssPoint): Boolean {
        return when {
            loc.latitude() == 0.0 && loc.longitude() == 0.0 -> false
            loc.fixType().code() > AppConfig.maxFixCode() -> false
            lastPoint == null -> loc.accuracy() < TrackFeatureService.getMinAccuracy()
            loc.distanceTo(lastPoint!!) < TrackFeatureService.getMinDistance() -> false
            abs(lastPoint!!.time() - loc.time()) < TrackFeatureService.getMinTime() -> false
            loc.accuracy() < TrackFeatureService.getMinAccuracy() -> true
            else -> false
        }
    }

    /**
     * TrackFeatureService also writes this bearing through setBearing. The map is recentred here
     * only while stopped.
     */
    override fun onBearingChanged(newBearing: Int) {
        bearing = newBearing.toFloat()

        if (isStopped())
            moveToLastPoint(false)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        GpsState.addListener(this)
        EventBus.getInstance().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(8)
        GpsState.removeListener(this)
        EventBus.getInstance().unregister(this)
        recording = false
        secondaryListener?.onRecordingStopped()
        primaryListener?.onRecordingStopped()
    }

    override fun onFileWritten(fileName: String, size: Long) {}

    override fun onFinished() {}

    /**
     * With no track set, recording does not start, and the start intent is redelivered after a
     * kill. With a track set, recording begins and the service asks to be restarted if killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (currentTrack == null) {
            return START_REDELIVER_INTENT
        }
        recording = true
        showNotification(App.appContext, getString(R.string.recording_track))
        return START_STICKY
    }

    /**
     * Companion state is shared with TrackFeatureService, which reads the bearing for its own
     * camera moves.
     */
    companion object {
        private var primaryListener: TrackObserver? = null
        private var secondaryListener: TrackObserver? = null

        private var recording = false
        private var forwardOnly = false
        private var lastLatLng: LatLng? = null
        private var lastAltitude = 0f
        private var lastSpeed = 0f
        private var bearing = 0f
        private var hasSpeed = false
        /**
         * The track being recorded. While it is null, onStartCommand does not start recording and
         * no points are added.
         */
        private var currentTrack: LineStyleType? = null

        fun getSecondaryListener() = secondaryListener

        fun getBearing() = bearing

        fun getCurrentTrack(): LineStyleType? {
            return currentTrack
        }

        fun getPrimaryListener() = primaryListener

        fun getLastSpeed() = lastSpeed

        fun getHasSpeed(): Boolean {
            return hasSpeed
        }

        fun isForwardOnly() = forwardOnly

        fun getLastLatLng(): LatLng? = lastLatLng

        fun getLastAltitude() = lastAltitude

        /**
         * Map following is on by default; TrackFeatureService checks this preference too.
         */
        fun isMoveMapEnabled() = AppState.appPreferences().getBoolean("TRACK_MOVE_MAP", true)

        /**
         * The speed is kept in lastAltitude, so after a fix at speed 0.3, following a point with a
         * nonzero bearing, the tracker counts as stopped.
         */
        fun isStopped() = getHasSpeed() && getLastAltitude() < 0.5f

        fun getMinAccuracy() = AppState.appPreferences().getInt("TRACK_MIN_ACCURACY", Int.MAX_VALUE)

        fun getMinDistance() = AppState.appPreferences().getDouble("TRACK_MIN_DIST", 2.0)

        fun getMinTime() = AppState.appPreferences().getInt("TRACK_MIN_TIME", 2000)

        fun isRecording() = recording

        /**
         * Uses the compass bearing while stopped and the last GNSS bearing otherwise. A heading of
         * 182 gives 36.4, which rounds to 36, so the duration is 180.
         */
        fun moveToLastPoint(zoomIn: Boolean) {
            if (!isMoveMapEnabled()) return
            val loc = getLastLatLng() ?: return
            // Rounded to a multiple of 5
            val bearing = if(isStopped()) (getBearing().toDouble() / 5.0).roundToInt()
            else (getLastSpeed().toDouble() / 5.0).roundToInt()
            val duration = bearing * 5f
            val activity = AppState.mapFragment()?.activityRef()?.get()
            activity?.runOnUiThread { animateCamera(zoomIn, loc, duration) }
        }

        private fun animateCamera(zoomIn: Boolean, pos: LatLng, duration: Float) {
            val zoom = if (zoomIn) 18.0f
            else (AppState.mapFragment()?.googleMap()?.cameraPosition?.zoom ?: 18.0f)
            AppState.mapFragment()?.animateTo(pos, zoom, duration)
        }

        fun setBearing(value: Float) {
            bearing = value
        }

        fun setCurrentTrack(value: LineStyleType?) {
            currentTrack = value
        }

        fun setForwardOnly(value: Boolean) {
            forwardOnly = value
        }

        fun setPrimaryListener(value: TrackObserver?) {
            primaryListener = value
        }

        /**
         * Preference setters save with apply(): getters see the new value at once and it is
         * written to disk in the background. TrackFeatureService reads the same keys.
         */
        fun setMoveMapEnabled(value: Boolean) {
            AppState.appPreferences().edit().putBoolean("TRACK_MOVE_MAP", value).apply()
        }

        fun setMinAccuracy(value: Int) {
            AppState.appPreferences().edit().putInt("TRACK_MIN_ACCURACY", value).apply()
        }

        fun setMinDistance(value: Double) {
            AppState.appPreferences().edit().putDouble("TRACK_MIN_DIST", value).apply()
        }

        fun setMinTime(value: Int) {
            AppState.appPreferences().edit().putInt("TRACK_MIN_TIME", value).apply()
        }

        fun setRecording(value: Boolean) {
            recording = value
        }

        /**
         * Red is returned when no colour has been saved.
         */
        fun getTrackColor() =
            AppState.appPreferences().getInt("TRACK_COLOR", Color.RED)

        fun setTrackColor(color: Int) {
            AppState.appPreferences().edit().putInt("TRACK_COLOR", color).apply()
        }

        /**
         * Acts only while recording: it clears the flag and tells both listeners. It does not stop
         * the service or change forwardOnly, and the notification stays up.
         */
        fun stopForwarding() {
            if (TrackRecorderService.isRecording()) {
                TrackRecorderService.setRecording(false)
                TrackRecorderService.getPrimaryListener()?.onRecordingStopped()
                TrackRecorderService.getSecondaryListener()?.onRecordingStopped()
            }
        }
    }
}
