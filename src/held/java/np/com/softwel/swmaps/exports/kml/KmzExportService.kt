/*
 * Runs a KML or KMZ export on the IntentService worker thread, following the same pattern as the
 * GeoPackage export. The companion's start methods put the file name, photo and track switches,
 * layer ids, a share switch and a KML-only switch into an Intent that onHandleIntent reads back.
 * The handler shows an ongoing progress notification, hands the name, switches and ids to
 * KmzWriter, and calls writeKml or writeKmz according to KML_ONLY. It then either cancels the
 * notification and starts a send activity for the .kml or .kmz file in the export folder, or posts
 * a completion notification.
 */
package np.com.softwel.swmaps.exports.kml

import android.app.IntentService
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import kmz.KmzWriter
import np.com.softwel.swmaps.R
import util.AppState
import util.AppStorage
import java.io.File

class KmzExportService : IntentService("KmzExportService") {

    /**
     * Reassigned at the start of each method that notifies through it, so each !! on it follows an
     * assignment in the same method.
     */
    private var notificationManager: NotificationManager? = null
    /**
     * This is the same id the GeoPackage service uses, so a notification from one export replaces
     * the other's.
     */
    private val notificationId = 5

    companion object {
        /**
         * The start methods set it before queuing, and the handler clears it after writing.
         */
        private var exporting = false

        /**
         * kmlOnly picks both the writer method that runs and the file extension the share step
         * looks for.
         */
        fun startExport(context: Context, fileName: String, exportPhotos: Boolean, exportTracks: Boolean, layers: ArrayList<String>, kmlOnly: Boolean) {
            setExporting(true)
            val intent = Intent(context, KmzExportService::class.java)
            intent.putExtra("FILE_NAME", fileName)
            intent.putExtra("EXPORT_PHOTOS", exportPhotos)
            intent.putExtra("EXPORT_TRACKS", exportTracks)
            intent.putExtra("LAYERS", layers)
            intent.putExtra("SHARE", false)
            intent.putExtra("KML_ONLY", kmlOnly)
            context.startService(intent)
        }

        /**
         * Sets SHARE to true; the other extras are the same as in startExport.
         */
        fun startExportAndShare(context: Context, fileName: String, exportPhotos: Boolean, exportTracks: Boolean, layers: ArrayList<String>, kmlOnly: Boolean) {
            setExporting(true)
            val intent = Intent(context, KmzExportService::class.java)
            intent.putExtra("FILE_NAME", fileName)
            intent.putExtra("EXPORT_PHOTOS", exportPhotos)
            intent.putExtra("EXPORT_TRACKS", exportTracks)
            intent.putExtra("LAYERS", layers)
            intent.putExtra("SHARE", true)
            intent.putExtra("KML_ONLY", kmlOnly)
            context.startService(intent)
        }

        /**
         * The flag is cleared after each handled intent, even if another export is still queued
         * behind it.
         */
        fun isExporting(): Boolean {
            return exporting
        }

        fun setExporting(e: Boolean) {
            exporting = e
        }
    }

    private fun showExportCompleted() {
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val uri = Uri.parse(AppStorage.getExportPath().absolutePath)

        val notificationIntent = Intent(Intent.ACTION_VIEW)
        notificationIntent.setDataAndType(uri, "*/*")

        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        val pendingIntent = PendingIntent.getActivity(applicationContext, 0, notificationIntent, flag)

        val builder = NotificationCompat.Builder(this, AppState.getNotificationChannelId())
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(getString(R.string.kmz_export_completed))
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_export_done_white_24dp)
            .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))

        val notification = builder.build()
        notificationManager!!.notify(notificationId, notification)
    }

    /**
     * Uses its own lookup rather than the field; called on the share path so the progress
     * notification goes away.
     */
    private fun cancelNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(notificationId)
    }

    /**
     * setProgress(0, 0, true) gives an indeterminate bar, since the writer reports no progress.
     */
    private fun showProgress(msg: String) {
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val builder = NotificationCompat.Builder(this, AppState.getNotificationChannelId())
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(msg)
            .setSmallIcon(R.drawable.ic_export_white_24dp)
            .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
            .setProgress(0, 0, true)

        val notification = builder.build()
        // Keep the progress notification from being dismissed while exporting
        notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR
        notificationManager!!.notify(notificationId, notification)
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            // The !! throws if FILE_NAME is missing; both start methods set it.
            val fileName = intent.getStringExtra("FILE_NAME")!!
            val exportPhotos = intent.getBooleanExtra("EXPORT_PHOTOS", true)
            val exportTracks = intent.getBooleanExtra("EXPORT_TRACKS", true)
            val layers = intent.getStringArrayListExtra("LAYERS")!!
            val share = intent.getBooleanExtra("SHARE", false)
            val kmlOnly = intent.getBooleanExtra("KML_ONLY", false)
            showProgress(getString(R.string.exporting_kmz))

            // The layer ids pass through unchanged; unlike the GeoPackage export, no Layer lookup
            // happens in the service.
            val writer = KmzWriter(fileName, exportPhotos, exportTracks, layers)
            if (kmlOnly) {
                writer.writeKml()
            } else {
                writer.writeKmz()
            }
            // Cleared before the share or completion step; there is no failure branch here, so it
            // is cleared whenever the writer call returns.
            exporting = false
            if (share) {
                cancelNotification()
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.type = "application/zip"
                val authority = applicationContext.packageName + ".provider"
                shareIntent.putExtra(
                    Intent.EXTRA_STREAM, if (kmlOnly) {
                        FileProvider.getUriForFile(
                            this, authority,
                            File(AppStorage.getExportPath(), "${fileName}.kml")
                        )
                    } else {
                        FileProvider.getUriForFile(
                            this, authority,
                            File(AppStorage.getExportPath(), "${fileName}.kmz")
                        )
                    }
                )
                // Needed because the activity is started from a Service context, which has no task
                // of its own.
                shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(shareIntent)
            } else {
                showExportCompleted()
            }
        }
    }
}
