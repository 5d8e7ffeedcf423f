/*
 * Records GNSS fixes into TrackRecorder's current track. Fixes reach onLocationChanged only while
 * the service is registered, between onCreate and onDestroy. A fix is handled only while a current
 * track exists, recording is on and the recorder is not paused. Such a fix first updates
 * bestAccuracy, then goes through the zero-position, fix-quality, accuracy, distance and time
 * filters. A kept fix is saved as a TrackPoint, appended to TrackRecorder.points, added to the
 * running distance and announced to listeners and the notification. The filter anchor (lastLatLng,
 * lastTime), points, distance and pointCount are all shared through TrackRecorder.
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
import tracking.TrackRecorder
import app.util.DisplayScale
import java.util.UUID
import kotlin.math.abs

/**
 * Runs as a foreground service whose notification id 8 stays distinct from FeatureTracking's
 * recorder.
 */
class TrackRecorderService : Service(), LocationListener2 {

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
        TrackRecorder.stopRecording()
        super.onDestroy()
    }

    @SuppressLint("ForegroundServiceType")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Posts the first notification on each start; START_STICKY may later restart the service
        // with a null intent, which is not read.
        startForegroundNotification(applicationContext, getString(R.string.recording_track))
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? = null

    /**
     * Repeated calls reuse notification id 8, so the shown text is replaced in place rather than
     * stacked.
     */
    fun startForegroundNotification(
        ctx: Context,
        msg: String
    ) {
        val mBuilder: NotificationCompat.Builder?
        val openAppIntent = Intent(ctx, MainActivity::class.java)
        val b = Bundle()
        // The extra travels to MainActivity inside the notification's PendingIntent.
        b.putString("TrackRecorder", "Track")
        openAppIntent.putExtras(b)
        openAppIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // The channel id is set only from Android O, where channels exist.
        var CHANNEL_ID: String = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CHANNEL_ID = "np.com.softwel.swmaps.tracks"
            val name: CharSequence = "Track Recorder"
            val visibility = Notification.VISIBILITY_PUBLIC
            val notificationChannel =
                NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW)

            notificationChannel.lightColor = Color.BLUE
            notificationChannel.importance = NotificationManager.IMPORTANCE_LOW
            notificationChannel.enableLights(true)
            notificationChannel.enableVibration(false)
            notificationChannel.lockscreenVisibility = visibility


            notificationChannel.setShowBadge(false)
            notificationChannel.description = "Track Recording Notifications"

            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Re-creating an existing channel id leaves the user's channel settings as they are.
            nm.createNotificationChannel(notificationChannel)
        }


        // From Android S a mutability flag is required. FLAG_UPDATE_CURRENT makes a matching
        // request-code-0 PendingIntent take these extras.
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
        // Ongoing and no-clear flags keep the user from dismissing the notification during
        // recording.
        notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR
        startForeground(8, notification)
    }

    override fun onLocationChanged(location: GnssFix) {
        // The current track's uuid is needed as each point's parent, so nothing is recorded
        // without a track or while paused.
        if (TrackRecorder.currentTrack == null || !TrackRecorder.recording || TrackRecorder.paused) {
            return
        }

        val recording = TrackRecorder.recording && !TrackRecorder.paused
        // Settings are re-read on each fix. With these values, any finite accuracy passes, no step
        // is too short, and kept fixes must be at least 1 s apart.
        val minAccuracy =
            DisplayScale.getDouble(ProjectHelper.getPreferences(), "TRACK_MIN_ACCURACY", Double.MAX_VALUE)
        val minDist = DisplayScale.getDouble(ProjectHelper.getPreferences(), "TRACK_MIN_DIST", 0.0)
        val minTime = DisplayScale.getDouble(ProjectHelper.getPreferences(), "TRACK_MIN_TIME", 1.0)

        // This is set from every fix passing the first check, including fixes the filters below
        // reject.
        TrackRecorder.bestAccuracy = location.horizontalAccuracy
        if (recording && (location.latitude != 0.0 || location.longitude != 0.0)) {
            if (location.fixType.requirementScore <= Prefs.getMinFixQuality()) {
                // Skip fixes that are too inaccurate, too close or too soon after the last kept one
                if (TrackRecorder.lastLatLng == null) {
                    if (location.horizontalAccuracy < minAccuracy) {
                        TrackRecorder.lastLatLng = location.latLng
                        TrackRecorder.lastTime = location.timestamp
                    } else {
                        return
                    }
                } else {
                    // For example, an anchor at 12000 ms and a fix at 12500 ms give 0.5 s, under
                    // the 1.0 s minimum, so the fix is dropped.
                    if (GeodesicUtils.distance(
                            TrackRecorder.lastLatLng!!,
                            location.latLng
                        ) < minDist || abs(location.timestamp - TrackRecorder.lastTime) / 1000.0 < minTime
                    ) {
                        return
                    }
                    // A NaN accuracy fails < and is rejected here.
                    if (!(location.horizontalAccuracy < minAccuracy)) {
                        return
                    }
                    TrackRecorder.lastLatLng = location.latLng
                    TrackRecorder.lastTime = location.timestamp
                }

                val uuid = UUID.randomUUID().toString()
                // The sequence is the list size before adding, so points are numbered 0, 1, 2
                // within the in-memory list.
                val point = TrackPoint(
                    uuid, TrackRecorder.currentTrack!!.uuid,
                    TrackRecorder.points.size,
                    location.latitude, location.longitude, location.altitude,
                    location.geoidHeight, location.timestamp,
                    location.timestamp,
                    location.antennaHeight, location.fixType.code,
                    location.speed.toDouble(), location.bearing.toDouble(),
                    location.horizontalAccuracy.toDouble(), location.verticalAccuracy.toDouble(),
                    "", location.toJson()
                )

                // The previous point is taken before add so the distance covers only the newest
                // segment.
                val lastPoint = TrackRecorder.points.lastOrNull()
                // If this throws, the point is not added, though the anchor has already been
                // updated.
                point.save(LoadingDialogs.openProject.requireValue())
                TrackRecorder.points.add(point)
                if (lastPoint != null) {
                    TrackRecorder.distance += GeodesicUtils.distance(
                        point.toLatLng(),
                        lastPoint.toLatLng()
                    )
                }
                // postValue may run off the main thread, and observers receive the latest count.
                TrackRecorder.pointCount.postValue(TrackRecorder.points.size)
                for (debugFlagsListener in TrackRecorder.listeners) {
                    try {
                        // Each callback's exception is caught so the remaining callbacks and the
                        // notification still run.
                        debugFlagsListener.onPointAdded()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                // Shows the updated total distance by re-posting the foreground notification.
                startForegroundNotification(
                    this,
                    getString(
                        R.string.track_notification_label,
                        UnitFormatter.formatDistanceUnit(TrackRecorder.distance)
                    )
                )
            }
        }
    }
}
