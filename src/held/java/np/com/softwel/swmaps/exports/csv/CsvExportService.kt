/*
 * Packages CSV exports and their photo files into a zip in the export directory, then either
 * shares it or reports the outcome in a notification. A companion starter marks the export as
 * running and packs the options into intent extras. onHandleIntent reads those extras and gathers
 * entry names for photos, tracks and each non-empty selected layer. It then writes the zip,
 * deletes the CSV files it copied, and finally shares or notifies. Progress, completed and failed
 * notices share one id, so each replaces the previous one.
 */
package np.com.softwel.swmaps.exports.csv

import csvformat.CsvFormatter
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
import photos.Photo
import mapdata.Layer
import mapdata.Track
import np.com.softwel.swmaps.R
import app.AppState
import app.AppStorage
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class CsvExportService : IntentService("CsvExportService") {

    /**
     * Every notice from this service uses this id, so the ongoing progress notice is replaced in
     * place by the result notice or removed by cancelNotification.
     */
    private val notificationId = 5

    private fun showCompletedNotification() {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val fileUri = Uri.parse(AppStorage.exportDir().absolutePath)

        val showFolderIntent = Intent(Intent.ACTION_VIEW)
        showFolderIntent.setDataAndType(fileUri, "*/*")
        // From Android 12 (API 31) a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
        // added there; on older versions this is 0 and only FLAG_UPDATE_CURRENT applies.
        val flagPendingIntentImmutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_IMMUTABLE
        else
            0

        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            0, showFolderIntent, PendingIntent.FLAG_UPDATE_CURRENT or flagPendingIntentImmutable
        )

        val builder = NotificationCompat.Builder(this, AppState.channelId())
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(this.getString(R.string.csv_export_completed))
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_export_done_white_24dp)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    resources,
                    R.mipmap.ic_launcher
                )
            )

        notificationManager.notify(notificationId, builder.build())
    }

    /**
     * Same as the completed notice, but with the failure text and an error icon.
     */
    private fun showFailedNotification() {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val fileUri = Uri.parse(AppStorage.exportDir().absolutePath)

        val showFolderIntent = Intent(Intent.ACTION_VIEW)
        showFolderIntent.setDataAndType(fileUri, "*/*")
        val flagPendingIntentImmutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_IMMUTABLE
        else
            0

        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            0, showFolderIntent, PendingIntent.FLAG_UPDATE_CURRENT or flagPendingIntentImmutable
        )

        val builder = NotificationCompat.Builder(this, AppState.channelId())
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(this.getString(R.string.csv_export_failed))
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.baseline_error_white_24)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    resources,
                    R.mipmap.ic_launcher
                )
            )

        notificationManager.notify(notificationId, builder.build())
    }

    private fun cancelNotification() {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(notificationId)
    }

    /**
     * setProgress(0, 0, true) shows an indeterminate bar, since the export reports no step counts.
     */
    private fun showProgressNotification(msg: String) {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val builder = NotificationCompat.Builder(this, AppState.channelId())
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(msg)
            .setSmallIcon(R.drawable.ic_export_white_24dp)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    resources,
                    R.mipmap.ic_launcher
                )
            )
            .setProgress(0,0,true)

        val notification = builder.build()

        // ONGOING and NO_CLEAR stop the user from swiping the notice away while the export runs; a
        // later notify with the same id still replaces it.
        notification.flags = notification.flags or
                Notification.FLAG_ONGOING_EVENT or
                Notification.FLAG_NO_CLEAR

        notificationManager.notify(notificationId, notification)
    }


    /**
     * IntentService runs this on a worker thread, one intent at a time. The steps must stay in
     * order: gather names, write and close the zip, delete the CSV files, then share or notify.
     */
    override fun onHandleIntent(intent: Intent?) {

        if (intent == null)
            return

        val zipName = intent.getStringExtra("FILE_NAME")
        val archivePhotos = intent.getBooleanExtra("EXPORT_PHOTOS", true)
        val archiveMediaFiles = intent.getBooleanExtra("EXPORT_MEDIA_FILES", true)
        val archiveTracks = intent.getBooleanExtra("EXPORT_TRACKS", true)
        // Throws if LAYERS is missing; both companion starters always supply it.
        val layersToExport = intent.getStringArrayListExtra("LAYERS")!!
        val share = intent.getBooleanExtra("SHARE", false)
        val zone = intent.getIntExtra("UTM_ZONE", 0)


        val filesToArchive = ArrayList<String>()
        val mediaFiles = ArrayList<String>()

        showProgressNotification(getString(R.string.exporting_csv))
        // Each name returned by the formatter is used twice: the CSV is read from the export
        // directory under that name and stored in the zip under the same name.
        val csvFormatter = CsvFormatter(zone)

        // Add photos file
        if (archivePhotos) {
            // Photo file names are collected here only when archivePhotos is set, but they are
            // copied into the zip only if archiveMediaFiles is also true.
            if (Photo.all().isNotEmpty()) {
                filesToArchive.add(csvFormatter.photosCsvName())
                //Add media files
                for (photo in Photo.all())
                    mediaFiles.add(photo.fileName())
            }
        }

        // Add tracks file
        if (archiveTracks) {
            val tracks = Track.all()

            // Any track at all adds two entries, one for tracks and one for waypoints.
            if (tracks.isNotEmpty()) {
                filesToArchive.add(csvFormatter.tracksCsvName())
                filesToArchive.add(csvFormatter.waypointsCsvName())
            }
        }

        val layers = Layer.all()
        val selectedLayers = ArrayList<Layer>()

        //Filter the layers to leave only the users selected layers
        for (layer in layers) {
            if (layersToExport.contains(layer.name()))
                selectedLayers.add(layer)
        }

        for (layer in selectedLayers) {
            // Example: LAYERS = [Roads, Wells] with layers Roads (3 items), Wells (0 items) and
            // Trees (4 items) selects Roads and Wells by name. Wells is skipped here as empty, so
            // only the Roads CSV and the Roads photo names are added.
            if (layer.items().isEmpty()) continue

            filesToArchive.add(csvFormatter.layerCsvName(layer))
            mediaFiles.addAll(layer.photoFileNames())
        }

        // Reached when photos and tracks add nothing and no selected layer has items; the failed
        // notice replaces the progress one and no zip is written.
        if (filesToArchive.isEmpty()) {
            showFailedNotification()
            return
        }

        //Create archive for file list
        var file = File(AppStorage.exportDir(), "$zipName.zip")
        if (file.exists())
            file.delete()
        file.createNewFile()
        val dest = FileOutputStream(file)
        val out = ZipOutputStream(BufferedOutputStream(dest))
        for (fileName in filesToArchive) {
            val ze = ZipEntry(fileName)
            out.putNextEntry(ze)
            // The whole file is read into one buffer sized from its length, and that buffer is
            // written as the entry body.
            val toRead = File(AppStorage.exportDir(), fileName)
            val data: ByteArray
            data = ByteArray(toRead.length().toInt())
            val din = FileInputStream(toRead)
            din.use { it.read(data) }
            out.write(data)
            out.closeEntry()
        }

        //Add media files
        if (archiveMediaFiles) {
            for (fileName in mediaFiles) {
                // Blank names and files absent from the photos directory are skipped, so a missing
                // photo does not stop the export.
                if (fileName.isBlank()) continue
                file = File(AppStorage.photosDir(), fileName)

                if (!file.exists())
                    continue


                // Media files go under a Photos/ folder, apart from the CSV entries at the zip
                // root.
                val ze = ZipEntry("Photos/$fileName")
                out.putNextEntry(ze)
                val data = ByteArray(file.length().toInt())
                val din = FileInputStream(file)
                din.use { it.read(data) }
                out.write(data)
                out.closeEntry()
            }
        }


        // Closing writes the zip's central directory, so it must come before the CSV deletion and
        // the share step.
        out.close()

        // Only the copied CSV files are removed; the photo files stay in the photos directory.
        for (fileName in filesToArchive) {
            //Delete temp files
            file = File(AppStorage.exportDir(), fileName)
            file.delete()
        }

        running = false

        if (share) {
            cancelNotification()
            val sharingIntent = Intent()
            sharingIntent.action = Intent.ACTION_SEND

            sharingIntent.type = "application/zip"
            // The zip is exposed as a content URI through FileProvider; the authority must match a
            // provider declared for this package.
            sharingIntent.putExtra(
                Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                    this,
                    applicationContext.packageName + ".provider",
                    File(AppStorage.exportDir(), "$zipName.zip")
                )
            )
            // Required when starting an activity from a service context.
            sharingIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(sharingIntent)
        } else
            showCompletedNotification()
    }

    companion object {
        /**
         * The two starters differ only in the SHARE extra; each sets running to true before the
         * service starts.
         */
        fun startCsvExport(
            context: Context,
            fileName: String,
            exportMedia: Boolean,
            exportTracks: Boolean,
            exportPhotos: Boolean,
            layers: ArrayList<String>,
            zone: Int
        ) {
            setRunning(true)
            val intent = Intent(context, CsvExportService::class.java)
            intent.putExtra("FILE_NAME", fileName)
            intent.putExtra("EXPORT_PHOTOS", exportPhotos)
            intent.putExtra("EXPORT_MEDIA_FILES", exportMedia)
            intent.putExtra("EXPORT_TRACKS", exportTracks)
            intent.putExtra("LAYERS", layers)
            intent.putExtra("SHARE", false)
            intent.putExtra("UTM_ZONE", zone)
            context.startService(intent)
        }

        fun startShareCsvExport(
            context: Context,
            fileName: String,
            exportMedia: Boolean,
            exportTracks: Boolean,
            exportPhotos: Boolean,
            layers: ArrayList<String>,
            zone: Int
        ) {
            setRunning(true)
            val intent = Intent(context, CsvExportService::class.java)
            intent.putExtra("FILE_NAME", fileName)
            intent.putExtra("EXPORT_PHOTOS", exportPhotos)
            intent.putExtra("EXPORT_MEDIA_FILES", exportMedia)
            intent.putExtra("EXPORT_TRACKS", exportTracks)
            intent.putExtra("LAYERS", layers)
            intent.putExtra("SHARE", true)
            intent.putExtra("UTM_ZONE", zone)
            context.startService(intent)
        }

        fun setRunning(running: Boolean) {
            CsvExportService.running = running
        }

        private var running = false
    }
}
