/*
 * Runs as a foreground service that takes GNSS fixes from GpsState and filters them through
 * isValidPoint, which checks position, fix code, distance, time and accuracy. In forward-only mode
 * accepted fixes only go to the listeners; while recording they are first added to the
 * FeatureTrack and the map is updated. The recording flag, last position, heading, speed and
 * listeners are all kept in the companion, so callers set the track and listener before starting
 * the service. Camera moves use the movement state held here, plus the compass bearing and
 * map-follow preference held by TrackRecorderService.
 */
package np.com.softwel.swmaps.tracking

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log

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

import model.FeatureTrack

import np.com.softwel.swmaps.App
import np.com.softwel.swmaps.MapsActivity
import np.com.softwel.swmaps.R

import utils.AppConfig
import utils.AppState
import utils.CoordinateFormatter
import app.util.getDouble

/**
 * Foreground service that records GNSS points into the current [FeatureTrack].
 */
class TrackFeatureService : Service(), NtripListenerHost, LocationSource.LocationListener {
    /**
     * The last fix added to the track. isValidPoint measures distance and time from it, and it is
     * set only when a point is recorded, so fixes that are merely forwarded never move it.
     */
    private var lastPoint: GnssPoint? = null

    /**
     * Builds the ongoing notification that reopens MapsActivity with a "FeatureRecorder" extra,
     * and promotes the service to foreground. It runs again for every recorded point, so reusing
     * the same ID replaces the text instead of adding another notification.
     */
    private fun showNotification(ctx: Context, msg: String) {
        val intent = Intent(ctx, MapsActivity::class.java)
        val bundle = Bundle()
        bundle.putString("FeatureRecorder", "Feature")
        intent.putExtras(bundle)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        // API 31 and later require a mutability flag on a PendingIntent. FLAG_UPDATE_CURRENT makes
        // the reused request code 0 refresh the extras of any existing intent.
        val flag = if (Build.VERSION.SDK_INT >= 31)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else
            PendingIntent.FLAG_UPDATE_CURRENT

        val pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, flag)

        val builder = NotificationCompat.Builder(ctx, AppState.channelId())
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(msg)

        builder.setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.record_track_white_48dp)
            .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
            .setPriority(Notification.PRIORITY_MAX)

        val notification = builder.build()

        // These flags keep the user from swiping the notification away while recording.
        notification.flags = notification.flags or Notification.FLAG_NO_CLEAR or Notification.FLAG_ONGOING_EVENT
        // The ID must match the cancel(7) in onDestroy, or the notification would outlive the
        // service.
        startForeground(7, notification)
    }

    override fun onLocationChanged(point: GnssPoint) {
        if (isValidPoint(point)) {
            Log.e("FTRACK", "${point.latitude()},${point.longitude()}")
            if (forwardOnly) {
                primaryListener?.onPointReceived(point)
                secondaryListener?.onPointReceived(point)
            } else {
                if (currentTrack != null && recording) {
                    // Int.MAX_VALUE is the unset default and accepts any accuracy. Otherwise the
                    // accuracy must be strictly below the limit: with a limit of 5, an accuracy of
                    // 4.9 passes and 5.0 does not.
                    if (getMinAccuracy() == Int.MAX_VALUE || point.accuracy() < getMinAccuracy()) {
                        currentTrack!!.addPoint(point, "")
                        Log.e("FTRACK","Recorded Point!")

                        showNotification(
                            App.appContext,
                            getString(R.string.recording_feature_track) + " " + CoordinateFormatter.formatDistance(
                                currentTrack!!.length()
                            )
                        )
                        // Latches true once any recorded point reports a nonzero bearing, and
                        // nothing here resets it; isStopped stays false until then.
                        hasSpeed = hasSpeed || point.bearing() != 0.0
                        // lastSpeed holds the point's bearing, which moveToLastPoint uses as the
                        // heading while moving.
                        lastSpeed = point.bearing().toFloat()
                        lastLatLng = LatLng(point.latitude(), point.longitude())
                        // lastAltitude holds the point's speed, and getLastSpeed returns this
                        // field, so isStopped compares speed against 0.5.
                        lastAltitude = point.speed().toFloat()
                        val size = currentTrack!!.pointCount()
                        secondaryListener?.onPointCountChanged(size)
                        primaryListener?.onPointCountChanged(size)
                        // Redraws the feature so the new vertex shows; this is skipped when no map
                        // fragment or feature layer exists.
                        AppState.mapFragment()?.featureLayer()?.redraw(currentTrack!!.feature())
                        lastLatLng = LatLng(point.latitude(), point.longitude())
                        // moveToLastPoint reads the position and bearing stored above, and the
                        // compass bearing from TrackRecorderService while stopped.
                        moveToLastPoint(false)
                        lastPoint = point
                    }
                }
                primaryListener?.onPointReceived(point)
                secondaryListener?.onPointReceived(point)
            }
        }
    }

    /**
     * The checks run in order and the first match decides. A fix at exactly 0,0, or one whose fix
     * code is above AppConfig.maxFixCode(), is rejected. With no previous fix, only accuracy is
     * checked. With the defaults of 2.0 and 2000, a fix 1.5 away is rejected, a fix 3.0 away but
     * 1500 later is rejected, and a fix 3.0 away and 2500 later passes only if its accuracy is
     * below the limit.
     */
    fun isValidPoint(loc: GnssPoint): Boolean {
        return when {
            loc.latitude() == 0.0 && loc.longitude() == 0.0 -> false
            loc.fixType().code() > AppConfig.maxFixCode() -> false
            lastPoint == null -> loc.accuracy() < getMinAccuracy()
            loc.distanceTo(lastPoint!!) < getMinDistance() -> false
            abs(lastPoint!!.time() - loc.time()) < getMinTime() -> false
            loc.accuracy() < getMinAccuracy() -> true
            else -> false
        }
    }

    /**
     * Stores the compass bearing in TrackRecorderService's companion, where moveToLastPoint reads
     * it. The map is recentred only while stopped, because while moving the GNSS heading drives
     * the camera.
     */
    override fun onBearingChanged(bearing: Int) {
        TrackRecorderService.setBearing(bearing.toFloat())
        if (isStopped())
            moveToLastPoint(false)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        GpsState.addListener(this)
        EventBus.getInstance().register(this)
    }

    /**
     * recording is cleared before the listeners are told, so a listener that queries isRecording()
     * in its callback sees false.
     */
    override fun onDestroy() {
        super.onDestroy()
        val notificationManager =
            getSystemService("notification") as NotificationManager
        notificationManager.cancel(7)
        GpsState.removeListener(this)
        EventBus.getInstance().unregister(this)
        recording = false
        secondaryListener?.onRecordingStopped()
        primaryListener?.onRecordingStopped()
    }

    override fun onFileWritten(fileName: String, size: Long) {}

    override fun onFinished() {}

    /**
     * With no track set, recording does not start, and START_REDELIVER_INTENT asks the system to
     * redeliver the start intent if it kills the service. With a track set, recording starts and
     * START_STICKY asks for a restart after a kill.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (currentTrack == null) {
            return START_REDELIVER_INTENT
        } else {
            recording = true
            showNotification(
                App.appContext,
                getString(R.string.recording_feature_track)
            )
            return START_STICKY
        }
    }

    companion object {
        /**
         * Both observers get the same callbacks; on count changes the secondary is notified first.
         */
        private var primaryListener: TrackObserver? = null
        private var secondaryListener: TrackObserver? = null

        private var recording = false
        private var forwardOnly = false
        private var lastLatLng: LatLng? = null
        private var lastSpeed = 0f
        private var lastAltitude = 0f
        private var hasSpeed = false
        private var currentTrack: FeatureTrack? = null

        fun getHasSpeed() = hasSpeed

        /**
         * Each threshold is read from preferences on every call, so a change applies from the next
         * fix. TrackRecorderService filters with these same getters.
         */
        fun getMinAccuracy() = AppState.appPreferences().getInt("TRACK_MIN_ACCURACY", Int.MAX_VALUE)

        fun getMinDistance() = AppState.appPreferences().getDouble("TRACK_MIN_DIST", 2.0)

        fun getMinTime() = AppState.appPreferences().getInt("TRACK_MIN_TIME", 2000)

        fun getLastSpeed() = lastAltitude

        /**
         * True only after some point has had a nonzero bearing and the last speed is below 0.5.
         */
        fun isStopped() =
            getHasSpeed() && getLastSpeed() < 0.5f

        fun isRecording() = recording

        /**
         * Returns early when map following is off, and does nothing before any point has been
         * recorded. The heading comes from the compass while stopped and from the last GNSS
         * bearing while moving. The rounded value times 5 becomes the animation duration: a
         * heading of 47 gives 9.4, which rounds to 9, giving 45.
         */
        fun moveToLastPoint(zoomIn: Boolean) {
            if (!TrackRecorderService.isMoveMapEnabled()) return
            val pos = lastLatLng
            if (null != pos) {
                // Rounded to a multiple of 5
                val bearing =
                    ((if (isStopped()) TrackRecorderService.getBearing().toDouble()
                    else lastSpeed.toDouble()) / 5.0).roundToInt()
                val duration = bearing * 5f
                val activity =
                    AppState.mapFragment()?.activityRef()?.get()
                // Animates on the activity's UI thread, and is skipped when the activity reference
                // has been cleared.
                activity?.runOnUiThread {
                    animateCamera(zoomIn, pos, duration)
                }
            }
        }

        private fun animateCamera(zoomIn: Boolean, pos: LatLng, duration: Float) {
            // zoomIn forces zoom 18. Otherwise the current zoom is kept, with 18 as the fallback
            // when no map is available.
            val zoom = if (zoomIn) 18.0f
            else (AppState.mapFragment()?.googleMap()?.cameraPosition?.zoom ?: 18.0f)
            AppState.mapFragment()?.animateTo(pos, zoom, duration)
        }

        /**
         * Call this before starting the service; with a null track, onStartCommand does not begin
         * recording.
         */
        fun setCurrentTrack(track: FeatureTrack?) {
            currentTrack = track
        }

        fun setPrimaryListener(listener: TrackObserver?) {
            primaryListener = listener
        }
    }
}
