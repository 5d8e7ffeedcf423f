/*
 * Runs a GeoPackage export on the IntentService worker thread. The companion's start methods put
 * the file name, the media, photo and track switches, the chosen layer ids and a share switch into
 * an Intent, and onHandleIntent reads them back. The handler posts an ongoing progress
 * notification, opens a GeoPackageWriter on the export folder, writes the matching layers, then
 * optional photos and tracks, and closes the writer. It then either cancels the notification and
 * starts an ACTION_SEND activity for the file, or posts a completion notification. All
 * notifications share one id, so each replaces the last.
 */
package np.com.softwel.swmaps.exports.gpkg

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
import geopackage.GeoPackageWriter
import layers.Layer
import np.com.softwel.swmaps.R
import util.AppState
import util.AppStorage
import java.io.File

/**
 * IntentService queues intents and handles them one at a time, so two exports started back to back
 * run in turn, not at once.
 */
class GpkgExportService : IntentService("GpkgExportService") {

    companion object {
        /**
         * Shared by all callers through the companion; the start methods set it before queuing,
         * and onHandleIntent clears it after closing the writer.
         */
        private var exporting = false

        /**
         * Queues an export that ends with a completion notification; the extra keys here must
         * match the ones read in onHandleIntent.
         */
        fun startExport(context: Context, fileName: String, exportMedia: Boolean, exportTracks: Boolean, exportPhotos: Boolean, layers: ArrayList<String>) {
            setExporting(true)
            val intent = Intent(context, GpkgExportService::class.java)
            intent.putExtra("FILE_NAME", fileName)
            intent.putExtra("EXPORT_PHOTOS", exportPhotos)
            intent.putExtra("EXPORT_MEDIA_FILES", exportMedia)
            intent.putExtra("EXPORT_TRACKS", exportTracks)
            intent.putExtra("LAYERS", layers)
            intent.putExtra("SHARE", false)
            context.startService(intent)
        }

        /**
         * Same as startExport except that SHARE is true, so the finished file goes to a send
         * activity instead of a completion notification.
         */
        fun startExportAndShare(context: Context, fileName: String, exportMedia: Boolean, exportTracks: Boolean, exportPhotos: Boolean, layers: ArrayList<String>) {
            setExporting(true)
            val intent = Intent(context, GpkgExportService::class.java)
            intent.putExtra("FILE_NAME", fileName)
            intent.putExtra("EXPORT_PHOTOS", exportPhotos)
            intent.putExtra("EXPORT_MEDIA_FILES", exportMedia)
            intent.putExtra("EXPORT_TRACKS", exportTracks)
            intent.putExtra("LAYERS", layers)
            intent.putExtra("SHARE", true)
            context.startService(intent)
        }

        fun setExporting(e: Boolean) {
            exporting = e
        }
    }

    /**
     * One id for the progress, completed and failed notifications, so each notify replaces the
     * previous one and cancel removes whichever is showing.
     */
    private val notificationId = 5

    /**
     * Replaces the progress notification with one whose tap fires ACTION_VIEW on the export folder
     * path with a wildcard MIME type.
     */
    private fun showExportCompleted() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val uri = Uri.parse(AppStorage.getExportPath().absolutePath)

        val notificationIntent = Intent(Intent.ACTION_VIEW)
        notificationIntent.setDataAndType(uri, "*/*")

        // Android 12 (API 31) and later require an explicit mutability flag on a PendingIntent;
        // UPDATE_CURRENT refreshes an existing match for request code 0 instead of making a new
        // one.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        val pendingIntent = PendingIntent.getActivity(applicationContext, 0, notificationIntent, flag)

        val builder = NotificationCompat.Builder(this, AppState.getNotificationChannelId())
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(getString(R.string.geopackage_export_completed))
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_export_done_white_24dp)
            .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))

        val notification = builder.build()
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Same layout as showExportCompleted but with the failure text and an error icon; here it is
     * called only when the writer fails to initialize.
     */
    private fun showExportFailed() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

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
            .setContentText(getString(R.string.geopackage_export_failed))
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.baseline_error_white_24)
            .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))

        val notification = builder.build()
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Used on the share path so the ongoing progress notification does not stay after the send
     * activity opens.
     */
    private fun cancelNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(notificationId)
    }

    /**
     * setProgress(0, 0, true) shows an indeterminate bar, because the export reports no step
     * counts.
     */
    private fun showProgress(msg: String) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val builder = NotificationCompat.Builder(this, AppState.getNotificationChannelId())
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(msg)
            .setSmallIcon(R.drawable.ic_export_white_24dp)
            .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
            .setProgress(0, 0, true)

        val notification = builder.build()
        // Keep the progress notification from being dismissed while exporting
        notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR
        notificationManager.notify(notificationId, notification)
    }

    /**
     * The boolean defaults below only matter for intents not built by the start methods, which set
     * every extra.
     */
    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            val fileName = intent.getStringExtra("FILE_NAME")
            val exportPhotos = intent.getBooleanExtra("EXPORT_PHOTOS", true)
            val exportMediaFiles = intent.getBooleanExtra("EXPORT_MEDIA_FILES", true)
            val exportTracks = intent.getBooleanExtra("EXPORT_TRACKS", true)
            // The !! throws if LAYERS is missing; both start methods always put it.
            val layers = intent.getStringArrayListExtra("LAYERS")!!
            val share = intent.getBooleanExtra("SHARE", false)
            showProgress(getString(R.string.exporting_geopackage))

            // The file name is a base name: .gpkg is appended and the file goes in the export
            // folder, so "survey" becomes <export path>/survey.gpkg.
            val exportFile = File(AppStorage.getExportPath(), "${fileName}.gpkg")
            val gpkgFilePath: String = exportFile.absolutePath
            val exporter = GeoPackageWriter(gpkgFilePath)
            val result = exporter.initialize()
            // If the writer cannot set up the file, the failure notification replaces the progress
            // one and nothing is written.
            if (!result) {
                showExportFailed()
                return
            }
            val allLayers: MutableList<Layer> = mutableListOf()
            // The result keeps the order of getAllLayers, not the order of the ids; an id listed
            // twice still adds its layer once, and ids that match no layer are ignored.
            Layer.Companion.getAllLayers().forEach { layer ->
                if (layers.contains(layer.getId())) {
                    allLayers.add(layer)
                }
            }
            // exportMediaFiles goes to each layer write; photos and tracks are separate passes
            // that follow all the layers.
            allLayers.forEach { layer ->
                exporter.writeLayer(layer, exportMediaFiles)
            }
            if (exportPhotos) {
                exporter.writePhotos()
            }
            if (exportTracks) {
                exporter.writeTracks()
                exporter.writeTrackPoints()
            }
            // Closing comes before the share step, so the file handed out is complete.
            exporter.close()
            exporting = false
            if (share) {
                cancelNotification()
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.type = "application/zip"
                // The authority must match a FileProvider declared as <package>.provider whose
                // paths cover the export folder; otherwise getUriForFile throws
                // IllegalArgumentException.
                val authority = applicationContext.packageName + ".provider"
                shareIntent.putExtra(
                    Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                        this, authority,
                        File(AppStorage.getExportPath(), "${fileName}.gpkg")
                    )
                )
                // A Service has no activity task, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(shareIntent)
            } else {
                showExportCompleted()
            }
        }
    }
}
