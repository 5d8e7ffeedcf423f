/*
 * Records GNSS fixes into a track owned by FeatureTracking. Registering in onCreate starts fixes
 * flowing into onLocationChanged, and onStartCommand shows the foreground notification. Each fix
 * that gets through the recording, listener, zero-position, fix-quality, accuracy, distance and
 * time checks becomes a TrackPoint. That point is saved to the open project, appended to
 * FeatureTracking.points, and added to the running distance shown in the notification. All
 * progress lives in the FeatureTracking object: lastLatLng and lastTime anchor the filters, and
 * pointSeq, points, distance and pointsCount hold the output.
 */
package np.com.softwel.swmaps.tracks

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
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
import app.callbacks.LoadingDialogs
import app.callbacks.requireValue
import app.callbacks.Prefs
import app.callbacks.UnitFormatter
import geodesy.GeodesicUtils
import app.gnss.GnssFix
import app.gnss.LocationListener2
import app.gnss.LocationManager2
import app.data.model.TrackPoint
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R
import app.context.ProjectHelper
import tracking.FeatureTracking
import app.util.DisplayScale
import java.util.UUID
import kotlin.math.abs

/**
 * Foreground service that keeps taking fixes from LocationManager and appends the ones that pass
 * the filters to FeatureTracking's track. It does nothing while that recorder isn't
 * recording.
 */
class TrackFeatureRecorderService : Service(), LocationListener2 {

    @SuppressLint("MissingPermission")
    override fun onCreate() {
        super.onCreate()
        LocationManager2.addLocationListener(this)
    }

    override fun needsBackgroundUpdates(): Boolean = true

    override fun onDestroy() {
        // Unregister before stopping, so no later fix reaches onLocationChanged once recording has
        // stopped.
        LocationManager2.removeLocationListener(this)
        FeatureTracking.stopRecording()
        super.onDestroy()
    }

    @SuppressLint("ForegroundServiceType")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY lets the system recreate the service after killing it, possibly with a null
        // intent, which is harmless because the intent is not read.
        startForegroundNotification(applicationContext, getString(R.string.recording_track))
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? = null

    /**
     * Calling startForeground again with the same id replaces the visible notification, which is
     * how onLocationChanged refreshes the distance text.
     */
    fun startForegroundNotification(
        ctx: Context,
        msg: String
    ) {
        var mBuilder: NotificationCompat.Builder?
        var openAppIntent = Intent(ctx, MainActivity::class.java)
        val b = Bundle()
        b.putString("TrackFeatureRecorder", "Track")
        openAppIntent.putExtras(b)
        // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity and drops activities above it
        // instead of stacking a new one.
        openAppIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        var CHANNEL_ID = "np.com.softwel.swmaps.tracks"
        // Channels exist only from Android O, and re-creating a channel with an existing id does
        // not reset settings the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = "Track Recorder"
            val notificationChannel =
                NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW)
            notificationChannel.lightColor = Color.BLUE
            notificationChannel.importance = NotificationManager.IMPORTANCE_LOW
            notificationChannel.enableLights(true)
            notificationChannel.enableVibration(false)
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationChannel.setShowBadge(false)
            notificationChannel.description = "Track Recording Notifications"

            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(notificationChannel)
        } else {
            CHANNEL_ID = ""
        }



        // FLAG_IMMUTABLE is required from Android S. FLAG_UPDATE_CURRENT makes a matching
        // PendingIntent (same activity, request code 0) carry this intent's extras.
        mBuilder = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(msg)
            .setContentIntent(
                PendingIntent.getActivity(
                    applicationContext,
                    0,
                    openAppIntent,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .setSmallIcon(R.drawable.baseline_track_24)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setPriority(NotificationCompat.PRIORITY_MAX)

        val notification = mBuilder.build()
        // Ongoing and no-clear flags keep the user from swiping the notification away while
        // recording.
        notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR
        // Id 9 differs from the 8 used by TrackRecorderService, so both notifications can be shown
        // at once.
        startForeground(9, notification)
    }

    override fun onLocationChanged(location: GnssFix) {
        if (!FeatureTracking.recording) {
            return
        }
        // The listener's uuid becomes every point's parent id, so fixes are dropped while there is
        // no listener.
        val listener = FeatureTracking.listener ?: return

        val recording = FeatureTracking.recording
        // Preferences are read on every fix, so changed settings apply from the next fix. With the
        // third arguments as values, any finite accuracy passes, no step is too short, and kept
        // fixes must be 1 s apart.
        val minAccuracy =
            DisplayScale.getDouble(ProjectHelper.getPreferences(), "TRACK_MIN_ACCURACY", Double.MAX_VALUE)
        val minDist = DisplayScale.getDouble(ProjectHelper.getPreferences(), "TRACK_MIN_DIST", 0.0)
        val minTime = DisplayScale.getDouble(ProjectHelper.getPreferences(), "TRACK_MIN_TIME", 1.0)

        // An exact 0,0 position is treated as having no position.
        if (recording && (location.latitude != 0.0 || location.longitude != 0.0)) {
            if (location.fixType.requirementScore <= Prefs.getMinFixQuality()) {
                // Skip fixes that are too inaccurate, too close or too soon after the last kept one
                if (FeatureTracking.lastLatLng == null) {
                    if (location.horizontalAccuracy < minAccuracy) {
                        FeatureTracking.lastLatLng = location.latLng
                        FeatureTracking.lastTime = location.timestamp
                    } else {
                        return
                    }
                } else {
                    // Timestamps are divided by 1000 to compare in seconds. For example, an anchor
                    // at 5000 and a fix at 5800 give 0.8 s, which is under 1.0, so the fix is
                    // dropped. abs makes an earlier timestamp count by the size of its gap.
                    if (GeodesicUtils.distance(
                            FeatureTracking.lastLatLng!!,
                            location.latLng
                        ) < minDist || abs(location.timestamp - FeatureTracking.lastTime) / 1000.0 < minTime
                    ) {
                        return
                    }
                    // Written as a negated < so that a NaN accuracy is also rejected.
                    if (!(location.horizontalAccuracy < minAccuracy)) {
                        return
                    }
                    FeatureTracking.lastLatLng = location.latLng
                    FeatureTracking.lastTime = location.timestamp
                }


                // The counter is incremented before use, so each point gets the previous sequence
                // plus one.
                FeatureTracking.pointSeq++
                val uuid = UUID.randomUUID().toString()
                // The fix's timestamp fills both time arguments, and the full fix is kept as JSON.
                val point = TrackPoint(
                    uuid, listener.uuid,
                    FeatureTracking.pointSeq,
                    location.latitude, location.longitude, location.altitude,
                    location.geoidHeight, location.timestamp,
                    location.timestamp,
                    location.antennaHeight, location.fixType.code,
                    location.speed.toDouble(), location.bearing.toDouble(),
                    location.horizontalAccuracy.toDouble(), location.verticalAccuracy.toDouble(),
                    "", location.toJson()
                )

                // Read before add, so the distance step is measured between consecutive kept
                // points.
                val lastPoint = FeatureTracking.points.lastOrNull()
                // If this throws, points and distance stay unchanged, but pointSeq and the anchor
                // have already moved.
                point.save(LoadingDialogs.openProject.requireValue())
                FeatureTracking.points.add(point)
                if (lastPoint != null) {
                    FeatureTracking.distance += GeodesicUtils.distance(
                        point.toLatLng(),
                        lastPoint.toLatLng()
                    )
                }
                // postValue can be called from any thread and delivers on the main thread. Rapid
                // posts may collapse into the latest value.
                FeatureTracking.pointsCount.postValue(FeatureTracking.points.size)
                for (debugFlagsListener in FeatureTracking.listeners) {
                    // Each callback is isolated, so one throwing does not skip the rest or the
                    // notification update.
                    try {
                        debugFlagsListener.onPointAdded()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                // Rebuilds the notification with the new total distance after every kept point.
                startForegroundNotification(
                    this,
                    getString(
                        R.string.track_notification_label,
                        UnitFormatter.formatDistanceUnit(FeatureTracking.distance)
                    )
                )
            }
        }
    }
}
