/*
 * Runs one data export as background work. It rebuilds export settings from the work's input data,
 * picks an exporter by the position of the requested export type, and writes the file into the
 * export folder. A progress notification is posted before the export and cancelled afterwards, and
 * then a result notification reports success or failure. Both notifications take fresh ids from
 * the shared counter, so exports running at the same time post under different ids. On success the
 * worker can also open a share chooser for the file, and it shows a toast on the main thread
 * either way.
 */
package np.com.softwel.swmaps.export

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.callbacks.StorageDirs
import app.codec.ExportNotificationIds
import app.codec.TypedWrapper
import app.export.BaseExporter
import app.export.DataExportSettings
import app.export2.KmlExporter
import app.export3.ShapefileExporter
import app.export.sheet.ExportType
import app.gnss.AppUtils
import app.gpkg.GeoPackageExporter
import report.ReportExporter
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R

class ExportWorker(
    val context: Context, workerParams: WorkerParameters
) : Worker(context, workerParams) {
    /**
     * These are starting values only. doWork replaces both with ids from the shared counter before
     * it posts anything under them.
     */
    var exportNotificationId = 42
    var exportCompleteNotificationId = 43

    /**
     * Builds the export-in-progress notification used by both doWork and getForegroundInfo, and
     * tapping it opens MainActivity. It is only built here; callers decide whether and under which
     * id to post it.
     */
    fun createProgressNotification(): Notification {
        val intent = Intent(applicationContext, MainActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents from API 31 on. FLAG_UPDATE_CURRENT lets
        // every notification here reuse one PendingIntent for request code 0.
        val pi: PendingIntent =
            PendingIntent.getActivity(
                applicationContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        // Notification channels exist only from API 26. Creating a channel that already exists
        // with the same id only updates its name and description, so this can run on every call.
        // Older versions ignore the channel id, hence the empty string.
        val channelId = if (Build.VERSION.SDK_INT >= 26) {
            val name = "Export"
            val descriptionText = "Export progress notification"
            // High importance lets the progress notice appear as a heads-up on devices that allow
            // it.
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel("np.com.softwel.swmaps.export", name, importance)
            mChannel.description = descriptionText
            val notificationManager =
                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
            "np.com.softwel.swmaps.export"
        } else {
            ""
        }

        val builder =
            NotificationCompat.Builder(applicationContext, channelId)
                .setContentTitle(applicationContext.getString(R.string.exporting_data))
                .setContentText(applicationContext.getString(R.string.please_wait))
                .setSmallIcon(R.drawable.baseline_export_24)
                .setContentIntent(pi)

        return builder.build()
    }

    /**
     * Returns failure when the settings cannot be read or the export yields no file. An export
     * type whose position is outside 0..7 throws out of this method instead.
     */
    override fun doWork(): Result {
        Log.i("EXPORTER", "Export work started")

        // Extract export settings from input data
        val settings = try {
            // Missing keys fall back to defaults: an empty layer list, empty strings, and false
            // for every flag. The export type is looked up from the stored string, or from an
            // empty string when that key is absent.
            val exportSettings =
                DataExportSettings(
                    layersToExport = inputData.getLongArray("layersToExport")?.toMutableList()
                        ?: arrayListOf(),
                    exportType = AppUtils.findFormat(inputData.getString("exportType") ?: ""),
                    projectName = inputData.getString("projectName") ?: "",
                    exportName = inputData.getString("exportName") ?: "",
                    exportMediaFiles = inputData.getBoolean("exportMediaFiles", false),
                    exportPhotoPoints = inputData.getBoolean("exportPhotoPoints", false),
                    exportTrackLines = inputData.getBoolean("exportTrackLines", false),
                    exportTrackPoints = inputData.getBoolean("exportTrackPoints", false),
                    exportFeatureVertices = inputData.getBoolean("exportFeatureVertices", false),
                    exportAllLayers = inputData.getBoolean("exportAllLayers", false),
                    export2D = inputData.getBoolean("export2D", false),
                    export3D = inputData.getBoolean("export3D", false),
                    share = inputData.getBoolean("share", false),
                    extension = inputData.getString("extension") ?: "",
                )
            exportSettings
        } catch (e: Exception) {
            // Any exception while building the settings ends the work with failure before any
            // notification is posted.
            e.printStackTrace()
            null
        }
        if (settings == null) {
            return Result.failure()
        }

        // Create the exporter, chosen by the position of the export type in ExportType
        val exporter: BaseExporter =
            when (settings.exportType.ordinal) {
                // Example: a type at ordinal 4 gets a GeoPackageExporter. Ordinals 0, 3, 5, 6 and
                // 7 all use ReportExporter and differ only in the second argument passed.
                0 -> {
                    ReportExporter(settings)
                }

                1 -> {
                    KmlExporter(context, settings)
                }

                2 -> {
                    val shapefileExporter = ShapefileExporter(settings)
                    // The shapefile exporter is given its field map here, before export is called.
                    shapefileExporter.fieldMap = TypedWrapper(17)
                    shapefileExporter
                }

                3 -> {
                    ReportExporter(settings, 1)
                }

                4 -> {
                    GeoPackageExporter(settings)
                }
                5 -> { 
                    ReportExporter(settings, 3)
                }
                6 -> { 
                    ReportExporter(settings, 0)
                }
                7 -> { 
                    ReportExporter(settings, 2)
                }

                else -> throw NoWhenBranchMatchedException()
            }
        // The progress notification goes up before the export starts, so it is visible for the
        // whole run. Without notification permission the export still runs, only without a notice.
        with(NotificationManagerCompat.from(applicationContext)) {
            // Create a notification
            exportNotificationId = ExportNotificationIds.notificationCounter.incrementAndGet()
            if (ContextCompat.checkSelfPermission(
                    applicationContext, Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val notification = createProgressNotification()
                notify(exportNotificationId, notification)
            }
        }

        // Call the export method
        val exportedFile = try {
            // The writers create their files directly in the export folder.
            StorageDirs.exportDir.mkdirs()
            // Returns the written file. An exception from it becomes a null result, which is
            // handled the same way as a failed export.
            exporter.export()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        Log.i("EXPORTER", "Export work completed")

        //Cancel previous notification
        with(NotificationManagerCompat.from(applicationContext)) {
            // This removes only the notification posted under exportNotificationId. The one built
            // in getForegroundInfo carries its own id.
            cancel(exportNotificationId)
        }

        val intent = Intent(applicationContext, MainActivity::class.java)
        val pi: PendingIntent = PendingIntent.getActivity(
            applicationContext, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        //Post notification for export result
        val channelId = if (Build.VERSION.SDK_INT >= 26) {
            val name = "Export Completed"
            val descriptionText = "Export complete notification"
            // Low importance keeps the result notice from interrupting the user, unlike the
            // high-importance progress channel.
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel =
                NotificationChannel("np.com.softwel.swmaps.export.complete", name, importance)
            mChannel.description = descriptionText
            val notificationManager =
                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
            "np.com.softwel.swmaps.export.complete"
        } else {
            ""
        }

        // Title, text and icon all depend on whether a file came back. A null file gives the
        // failed title, empty text and the error icon. Otherwise the text names the file; for
        // Survey.gpkg, for example, exported_file_ is filled with that name.
        val titleId =
            if (exportedFile == null) R.string.export_failed else R.string.export_complete
        val message =
            if (exportedFile == null) "" else applicationContext.getString(
                R.string.exported_file_, exportedFile.name
            )
        val icon = if (exportedFile == null) R.drawable.baseline_error_outline_24
        else R.drawable.baseline_export_done_24

        val builder =
            NotificationCompat.Builder(applicationContext, channelId)
                .setContentTitle(applicationContext.getString(titleId))
                .setContentText(message)
                .setSmallIcon(icon)
                .setContentIntent(pi)

        val resultNotification = builder.build()

        // The result takes a new id of its own, so it stays after the progress notice is cancelled
        // and does not replace results from earlier exports.
        this.exportCompleteNotificationId = ExportNotificationIds.notificationCounter.incrementAndGet()
        with(NotificationManagerCompat.from(applicationContext)) {
            if (ContextCompat.checkSelfPermission(
                    applicationContext, Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                notify(exportCompleteNotificationId, resultNotification)
            }
        }

        // Success is decided by a non-null file alone, whether or not any notification could be
        // posted.
        if (exportedFile != null) {
            if (settings.share) { //create a share intent and start it
                // Starting activities and showing toasts must happen on the main thread, so that
                // work is posted there. doWork returns before it runs.
                Handler(Looper.getMainLooper()).post {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    // The authority must match a FileProvider whose paths cover the export folder,
                    // or getUriForFile throws an IllegalArgumentException.
                    val shareUri = FileProvider.getUriForFile(
                        context, "${context.packageName}.provider", exportedFile
                    )
                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri)
                    shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    // Example: Data.KMZ lowercases to kmz and gets the KMZ type. Any extension not
                    // listed falls back to application/zip.
                    shareIntent.type = when (exportedFile.extension.lowercase()) {
                        "kml" -> "application/vnd.google-earth.kml+xml"
                        "kmz" -> "application/vnd.google-earth.kmz"
                        "gpkg" -> "application/geopackage+sqlite3"
                        "gpx" -> "application/gpx+xml"
                        "ods" -> "application/vnd.oasis.opendocument.spreadsheet"
                        "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                        "xls" -> "application/vnd.ms-excel"
                        else -> "application/zip"
                    }
                    // The share intent needs a new task because the context here is not an
                    // activity.
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // Started from the application context, so the chooser needs its own task too.
                    context.startActivity(
                        Intent.createChooser(
                            shareIntent, context.getString(R.string.share_via)
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }

            Handler(Looper.getMainLooper()).post {
                Toast.makeText(
                    context, R.string.export_complete, Toast.LENGTH_LONG
                ).show()
            }

            // Returned right away, while the share chooser and toast are still waiting on the main
            // thread.
            return Result.success()
        } else {
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(
                    context, R.string.export_failed, Toast.LENGTH_LONG
                ).show()
            }
            return Result.failure()
        }
    }

    /**
     * Each call draws a new id from the shared counter and builds the same progress notification
     * that doWork posts.
     */
    override fun getForegroundInfo(): ForegroundInfo {
        // Progress notification shown while the work runs in the foreground
        val id = ExportNotificationIds.notificationCounter.incrementAndGet()
        val notification = createProgressNotification()
        return ForegroundInfo(id, notification)
    }
}
