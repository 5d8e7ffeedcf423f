/*
 * Builds an XLS or ODS spreadsheet from the project's photos, tracks and chosen layers on an
 * IntentService worker thread, then either posts a completion notice or hands the file to a send
 * intent. Callers use startExport or startShareExport, which set the shared exporting flag and
 * pack every option into intent extras. onHandleIntent reads those extras back, picks a writer for
 * the format, writes the sheets in a fixed order and saves once. One notification id is reused, so
 * the ongoing progress notice is either replaced by the completion notice or cancelled before
 * sharing.
 */
package np.com.softwel.swmaps.exports.spreadsheet

import android.app.IntentService
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import spreadsheet.ExportFormat
import spreadsheet.OdsWriter
import spreadsheet.SpreadsheetWriter
import spreadsheet.XlsWriter
import photos.Photo
import java.io.File
import layers.Layer
import layers.LineStyleType
import np.com.softwel.swmaps.R
import utils.AppState
import utils.AppStorage

class SpreadsheetExportService : IntentService("SpreadsheetExportService") {
    companion object{
        /**
         * Process-wide flag, held in the companion rather than on a service instance. It is set
         * true when an export is queued and cleared in onHandleIntent after the writer saves.
         */
        private var exporting = false

        /**
         * Queues a plain export. The extra keys must match the ones onHandleIntent reads, and the
         * format travels as its code string so ExportFormat.fromCode can rebuild it.
         */
        fun startExport(context: Context, fileName:String, exportTracks:Boolean, exportPhotos:Boolean, layers:ArrayList<String> ,format: ExportFormat, utmZone:Int){
            setExporting(true)
            val service = Intent(context, SpreadsheetExportService::class.java).apply {
                putExtra("FILE_NAME",fileName)
                putExtra("EXPORT_PHOTOS",exportPhotos)
                putExtra("EXPORT_TRACKS",exportTracks)
                putExtra("LAYERS",layers)
                putExtra("FORMAT",format.code())
                putExtra("UTM_ZONE", utmZone)
                putExtra("SHARE",false)
            }
            context.startService(service)
        }
        /**
         * Takes the same extras as startExport except that SHARE is true, so the saved file goes
         * to a send intent instead of a completion notification.
         */
        fun startShareExport(context: Context, fileName:String, exportTracks:Boolean, exportPhotos:Boolean, layers:ArrayList<String> ,format: ExportFormat, utmZone: Int){
            setExporting(true)
            val service = Intent(context, SpreadsheetExportService::class.java).apply {
                putExtra("FILE_NAME",fileName)
                putExtra("EXPORT_PHOTOS",exportPhotos)
                putExtra("EXPORT_TRACKS",exportTracks)
                putExtra("LAYERS",layers)
                putExtra("FORMAT",format.code())
                putExtra("SHARE",true)
                putExtra("UTM_ZONE", utmZone)
            }
            context.startService(service)
        }

        fun setExporting(value:Boolean){
            exporting = value
        }
    }
    /**
     * Shared by the progress and completion notifications, so each one replaces the previous one
     * in place instead of stacking.
     */
    private val notificationId = 5


    private fun showCompletionNotification(){
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The export folder's plain path is parsed into a URI and becomes the data of the view
        // intent that the notification opens.
        val path = Uri.parse(File(AppStorage.exportDir().absolutePath).absolutePath)
        val builder: android.app.Notification
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(path, "*/*")
        }
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        // From Android 12 every PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // added only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE }
        val pendingIntent = PendingIntent.getActivity(applicationContext,0,intent, flags )
        builder = NotificationCompat.Builder(this,AppState.notificationChannelId())
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(getString(R.string.spreadsheet_export_completed))
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_export_done_white_24dp)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .build()
        notificationManager.notify(notificationId,builder)
    }
    private fun cancelNotification(){
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(notificationId)
    }

    private fun showProgressNotification(msg:String){
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(this,AppState.notificationChannelId())
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(msg)
            .setSmallIcon(R.drawable.ic_export_white_24dp)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setProgress(0,0,true)
            .build()

        // These flags make the progress notice ongoing and stop the user from swiping it away
        // while the export runs. It is later replaced or cancelled under the same id.
        builder.flags = builder.flags or android.app.Notification.FLAG_NO_CLEAR or
                android.app.Notification.FLAG_ONGOING_EVENT
        notificationManager.notify(notificationId,builder)
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) return
        val name = intent.getStringExtra("FILE_NAME")
        val exportPhotos = intent.getBooleanExtra("EXPORT_PHOTOS",true)
        val exportTracks = intent.getBooleanExtra("EXPORT_TRACKS",true)
        // Falls back to zero when no zone was passed, and the value goes straight to the writer.
        val utmZone = intent.getIntExtra("UTM_ZONE", 0)
        // Both companion starters always put FORMAT, which is what the non-null assertion relies
        // on.
        val format = ExportFormat.fromCode(intent.getStringExtra("FORMAT")!!)
        val layers = intent.getStringArrayListExtra("LAYERS")
        val shareAfterExport = intent.getBooleanExtra("SHARE",false)

        val toVerify = ArrayList<Any>()
        // The name gets the format's extension, so "survey" with ODS becomes exportDir/survey.ods.
        // The when must cover every ExportFormat value.
        val file = when(format){
            ExportFormat.XLS -> File(AppStorage.exportDir(), "$name.xls")
            ExportFormat.ODS -> File(AppStorage.exportDir(), "$name.ods")
        }
        val writer: SpreadsheetWriter = when(format){
            ExportFormat.XLS -> XlsWriter(file,utmZone)
            ExportFormat.ODS -> OdsWriter(file,utmZone)
        }
        showProgressNotification(getString(R.string.exporting_spreadsheet))

        // The photo sheet is written only when photos were requested and at least one exists, so
        // an empty project gets no empty sheet.
        if(exportPhotos && Photo.allPhotos().isNotEmpty()){
            writer.writePhotoSheet()
            Photo.allPhotos().forEach{
                toVerify.add(it.path())
            }
        }

        // The track and track-point sheets are always written as a pair, and only when at least
        // one line style entry exists.
        if (exportTracks && LineStyleType.allEntries().isNotEmpty()){
            writer.writeTrackSheet()
            writer.writeTrackPointSheet()
        }


        val fileLayerList = Layer.allLayers()
        val layerList = arrayListOf<Layer>()
        // Sheets follow the order of Layer.allLayers, not the order of the requested ids. A layer
        // is kept only if its id appears in the LAYERS extra.
        fileLayerList.forEach {
            if (layers!!.contains(it.id())) layerList.add(it)
        }

        // Layers without features are skipped, so they produce no sheet.
        layerList.forEach{l ->
            if (l.features().isNotEmpty()){
                writer.writeLayer(l)
                toVerify.addAll(l.photoPaths())
            }
        }

        writer.save()

        // The flag is cleared right after the save and before either hand-off, so anything reading
        // it sees the export as finished once the file exists.
        exporting = false
        if(shareAfterExport){
            // The progress notice is removed here because this branch posts no completion notice
            // to replace it.
            cancelNotification()
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "application/zip"
                putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(
                        this@SpreadsheetExportService,
                        "${applicationContext.packageName}.provider",
                        file))
                // This flag is needed because the activity is started from a service, which has no
                // task of its own.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(shareIntent)

        }else{
            showCompletionNotification()


        }
    }
}
