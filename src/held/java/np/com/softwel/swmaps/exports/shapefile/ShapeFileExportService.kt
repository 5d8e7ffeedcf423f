/*
 * Runs a shapefile export in the background and packs the result into one zip in the export
 * folder, then either shows a notification or hands the zip to a send intent. The start methods
 * set the shared exporting flag and send the chosen options as intent extras. onHandleIntent has
 * ExportFiles write the photo, track and layer files, writes FieldMap.csv, and zips those files
 * plus any photos. It then deletes the temporary files, clears the flag and either shares or
 * notifies. All notifications share one id, so each replaces the one before it.
 */
package np.com.softwel.swmaps.exports.shapefile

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
import export.ExportFiles
import export.FieldMapWriter
import photos.Photo
import layers.Layer
import layers.LineStyleType
import np.com.softwel.swmaps.R
import app.AppState
import app.AppStorage
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ShapeFileExportService : IntentService("ShapeFileExportService") {
    /**
     * Progress, failure and completion notifications all use this id, so they replace each other,
     * and cancelNotification removes whichever is showing.
     */
    private val notificationId = 5

    companion object {
        /**
         * Kept in the companion, so it is shared by the whole process. Both start methods set it
         * to true before the service runs, and onHandleIntent sets it back to false only after the
         * zip is written and the temporary files are deleted.
         */
        private var exporting = false
        fun isExporting(): Boolean {
            return this.exporting
        }

        fun setExporting(exporting: Boolean) {
            this.exporting = exporting
        }

        /**
         * The layers list holds ids compared against Layer.id. Unknown ids are ignored. With SHARE
         * false, the run ends with a completion notification.
         */
        fun startExport(
            context: Context,
            fileName: String,
            exportPhotos: Boolean,
            exportTracks: Boolean,
            exportMediaFile: Boolean,
            export2D: Boolean,
            export3D: Boolean,
            layers: ArrayList<String>
        ) {
            setExporting(true)
            val intent = Intent(context, ShapeFileExportService::class.java)
            intent.putExtra("FILE_NAME", fileName)
            intent.putExtra("EXPORT_PHOTOS", exportPhotos)
            intent.putExtra("EXPORT_TRACKS", exportTracks)
            intent.putExtra("EXPORT_MEDIA_FILES", exportMediaFile)
            intent.putExtra("EXPORT_2D", export2D)
            intent.putExtra("EXPORT_3D", export3D)
            intent.putExtra("LAYERS", layers)
            intent.putExtra("SHARE", false)
            context.startService(intent)
        }

        /**
         * Sends the same extras as startExport except that SHARE is true, so the finished zip goes
         * out through ACTION_SEND instead of a completion notification.
         */
        fun startShareExport(
            context: Context,
            fileName: String,
            exportPhotos: Boolean,
            exportTracks: Boolean,
            exportMediaFile: Boolean,
            export2D: Boolean,
            export3D: Boolean,
            layers: ArrayList<String>
        ) {
            setExporting(true)
            val intent = Intent(context, ShapeFileExportService::class.java)
            intent.putExtra("FILE_NAME", fileName)
            intent.putExtra("EXPORT_PHOTOS", exportPhotos)
            intent.putExtra("EXPORT_TRACKS", exportTracks)
            intent.putExtra("EXPORT_MEDIA_FILES", exportMediaFile)
            intent.putExtra("EXPORT_2D", export2D)
            intent.putExtra("EXPORT_3D", export3D)
            intent.putExtra("LAYERS", layers)
            intent.putExtra("SHARE", true)
            context.startService(intent)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null)
            return
        // FILE_NAME and LAYERS must be present, because the !! throws if either is missing.
        // Missing boolean options default to true, except SHARE, which defaults to false.
        val fileName = intent.getStringExtra("FILE_NAME")!!
        val exportPhotos = intent.getBooleanExtra("EXPORT_PHOTOS", true)
        val exportTracks = intent.getBooleanExtra("EXPORT_TRACKS", true)
        val exportMediaFile = intent.getBooleanExtra("EXPORT_MEDIA_FILES", true)
        val export2D = intent.getBooleanExtra("EXPORT_2D", true)
        val export3D = intent.getBooleanExtra("EXPORT_3D", true)
        val layers = intent.getStringArrayListExtra("LAYERS")!!
        val share = intent.getBooleanExtra("SHARE", false)
        // files holds paths relative to the export folder, which are later used as zip entry
        // names. photoNames holds names relative to the photo folder and may contain duplicates
        // and blanks, which are filtered before zipping.
        val files = ArrayList<String>()
        val photoNames = ArrayList<String>()

        showProgressNotification(getString(R.string.exporting_shapefiles))

        val fieldMapWriter = FieldMapWriter()

        //creating the list of files to put in zip
        //photos
        if (exportPhotos && Photo.all.isNotEmpty()) {
            // Names from Photo.all are collected only on this path, but layer photo names are
            // added later regardless of exportPhotos.
            files.addAll(ExportFiles.exportPhotos())
            for (photo in Photo.all) {
                photoNames.add(photo.fileName)
            }
        }

        //tracks
        if (exportTracks && LineStyleType.all.isNotEmpty()) {
            // The boolean argument is true for the 2D output and false for the 3D output. Setting
            // both options writes both sets, and setting neither writes no track files.
            if (export2D) {
                files.addAll(ExportFiles.exportTrackLines(true))
                files.addAll(ExportFiles.exportTrackPoints(true))
            }
            if (export3D) {
                files.addAll(ExportFiles.exportTrackLines(false))
                files.addAll(ExportFiles.exportTrackPoints(false))
            }
        }

        //layers
        val selectedLayers = ArrayList<Layer>()
        // The selection follows the order of Layer.all, not the order of the requested ids.
        for (layer in Layer.all) {
            if (layers.contains(layer.id)) {
                selectedLayers.add(layer)
            }
        }
        for (layer in selectedLayers) {
            // A selected layer with no features adds no files, no photo names and no field-map
            // entry.
            if (layer.features.isNotEmpty()) {
                if (export2D) {
                    files.addAll(ExportFiles.exportLayer(layer, true))
                }
                if (export3D) {
                    files.addAll(ExportFiles.exportLayer(layer, false))
                }
                photoNames.addAll(layer.photoNames)
                fieldMapWriter.addLayer(layer)
            }
        }

        // FieldMap.csv is written and listed for every run, even when no layer was added to the
        // writer.
        fieldMapWriter.write(File(AppStorage.exportFolder(), "FieldMap.csv"))
        files.add("FieldMap.csv")

        if (files.isEmpty()) {
            showFailedNotification()
            return
        }

        // Any earlier zip with the same name is deleted, so the archive is always rebuilt from
        // scratch.
        val file = File(AppStorage.exportFolder(), fileName + ".zip")
        if (file.exists()) {
            file.delete()
        }
        file.createNewFile()

        //writing to zip
        val fos = FileOutputStream(file)
        val zos = ZipOutputStream(BufferedOutputStream(fos))
        // Each entry is named by its relative path, so any subfolders in the export folder are
        // kept inside the zip. Each file is read into a buffer sized to its length before being
        // written to the entry.
        for (path in files) {
            zos.putNextEntry(ZipEntry(path))
            val fileToZip = File(AppStorage.exportFolder(), path)
            val buffer = ByteArray(fileToZip.length().toInt())
            val fis = FileInputStream(fileToZip)
            fis.read(buffer)
            zos.write(buffer)
            zos.closeEntry()
        }
        //photos
        if (exportMediaFile) {
            // distinct() matters here: a photo named both in Photo.all and in a layer would
            // otherwise produce a duplicate entry name, and ZipOutputStream throws on that. Blank
            // names and files that no longer exist are skipped.
            for (photo in photoNames.distinct()) {
                if (photo.isNotBlank()) {
                    val fileToZip = File(AppStorage.photoFolder(), photo)
                    if (fileToZip.exists()) {
                        // Photos go under a Photos/ prefix so they stay separate from the exported
                        // files at the zip root.
                        zos.putNextEntry(ZipEntry("Photos/$photo"))
                        val buffer = ByteArray(fileToZip.length().toInt())
                        val fis = FileInputStream(fileToZip)
                        fis.read(buffer)
                        zos.write(buffer)
                        zos.closeEntry()
                    }
                }
            }
        }
        // Closing writes the zip's central directory, so this must finish before the file is
        // shared or the temporaries are removed.
        zos.close()

        //deleting temp files
        for (path in files) {
            // Only the files generated for this export are removed. The zip itself and the
            // originals in the photo folder are left in place.
            File(AppStorage.exportFolder(), path).delete()
        }

        setExporting(false)

        if (share) {
            // No completion notification follows on the share path, so the ongoing, uncleared
            // progress notification has to be removed here.
            cancelNotification()
            //share via intent
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.type = "application/zip"
            shareIntent.putExtra(
                Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                    this,
                    applicationContext.packageName + ".provider",
                    File(AppStorage.exportFolder(), "$fileName.zip")
                )
            )
            // The activity is started from a service context rather than an activity, so the
            // new-task flag is needed.
            shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(shareIntent)
        } else {
            showCompletedNotification()
        }
    }

    /**
     * The progress bar set with (0, 0, true) is indeterminate. The ongoing and no-clear flags keep
     * the notification from being swiped away while the export runs.
     */
    private fun showProgressNotification(msg: String) {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        val notificationBuilder =
            NotificationCompat.Builder(this, AppState.notificationChannelId())
                .setContentTitle(applicationContext.getString(R.string.app_name))
                .setContentText(msg)
                .setSmallIcon(R.drawable.ic_export_white_24dp)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                .setProgress(0, 0, true)
        val notification = notificationBuilder.build()
        notification.flags =
            notification.flags or Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR
        notificationManager.notify(notificationId, notification)
    }

    private fun showFailedNotification() {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Tapping the notification sends a VIEW intent for the export folder's path with a
        // wildcard type.
        val file = Uri.parse(AppStorage.exportFolder().absolutePath)
        val browseIntent = Intent(Intent.ACTION_VIEW)
        browseIntent.setDataAndType(file, "*/*")
        val flag: Int
        // From Android 12 (S), a PendingIntent must declare whether it is mutable, so
        // FLAG_IMMUTABLE is added there. Older versions get only FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            flag = PendingIntent.FLAG_UPDATE_CURRENT
        }
        // The failure and completion notifications both use request code 0 with
        // FLAG_UPDATE_CURRENT, so they resolve to the same PendingIntent, and each update replaces
        // the previous intent's extras.
        val pending =
            PendingIntent.getActivity(applicationContext, 0, browseIntent, flag)

        val notificationBuilder =
            NotificationCompat.Builder(this, AppState.notificationChannelId())
                .setContentTitle(applicationContext.getString(R.string.app_name))
                .setContentText(getString(R.string.shapefile_export_failed))
                .setContentIntent(pending)
                .setSmallIcon(R.drawable.baseline_error_white_24)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))

        val notification = notificationBuilder.build()
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Builds the same tap action as showFailedNotification but with the completed text and the
     * done icon. It has no ongoing flags, so the user can dismiss it.
     */
    private fun showCompletedNotification() {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val file = Uri.parse(AppStorage.exportFolder().absolutePath)
        val browseIntent = Intent(Intent.ACTION_VIEW)
        browseIntent.setDataAndType(file, "*/*")
        val flag: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            flag = PendingIntent.FLAG_UPDATE_CURRENT
        }
        val pending =
            PendingIntent.getActivity(applicationContext, 0, browseIntent, flag)

        val notificationBuilder =
            NotificationCompat.Builder(this, AppState.notificationChannelId())
                .setContentTitle(applicationContext.getString(R.string.app_name))
                .setContentText(getString(R.string.shapefile_export_completed))
                .setContentIntent(pending)
                .setSmallIcon(R.drawable.ic_export_done_white_24dp)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))

        val notification = notificationBuilder.build()
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Called only on the share path, where no final notification replaces the progress one.
     */
    private fun cancelNotification() {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(notificationId)
    }
}
