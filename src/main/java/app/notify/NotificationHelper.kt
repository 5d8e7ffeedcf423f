/*
 * Builds and posts the foreground notification of the GNSS service. Each call first creates the
 * channel on Android O and later. It then builds a notification that opens MainActivity and passes
 * it to startForeground under one fixed id. Each update therefore replaces the previous
 * notification rather than adding another.
 */
package app.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import app.gnss3.FixType
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R

/** The foreground notification of the GNSS connection service. */
object NotificationHelper {
    /**
     * Shared by every call. startForeground with the same id replaces the notification already
     * posted.
     */
    private const val NOTIFICATION_ID = 10

    /**
     * Shows text in the service's ongoing notification, tinted with the colour of the current fix
     * type, and keeps the service in the foreground. Repeated calls update the same notification.
     */
    fun showFixNotification(service: Service, text: String, fixType: FixType) {
        // Derived from the package name, so every call uses the same channel.
        val channelId = service.packageName + ".gnss"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "External GNSS", NotificationManager.IMPORTANCE_LOW)
            channel.enableVibration(false)
            channel.setShowBadge(false)
            val nm = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel that already exists keeps the user's settings for it, so this can
            // run on every update.
            nm.createNotificationChannel(channel)
        }
        val intent = Intent(service, MainActivity::class.java)
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of starting a
        // second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // From Android 12 (S) a PendingIntent must state its mutability. UPDATE_CURRENT lets the
        // same request code reuse the intent.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        else PendingIntent.FLAG_UPDATE_CURRENT
        val notification = NotificationCompat.Builder(service, channelId)
            .setContentTitle(service.getString(R.string.app_name))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(R.drawable.baseline_gnss)
            .setColor(fixType.color)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(service, 0, intent, flags))
            .build()
        // FLAG_NO_CLEAR keeps "clear all" from removing the notification while the service runs.
        notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR
        // Puts the service in the foreground on the first call, and refreshes the notification on
        // later calls.
        service.startForeground(NOTIFICATION_ID, notification)
    }
}
