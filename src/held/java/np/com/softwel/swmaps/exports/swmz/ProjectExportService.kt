/*
 * Exports the project to a file in the export directory through ProjectLoader on an IntentService
 * worker thread, then shares it, uploads it over FTP, or reports success. The companion starters
 * choose the path through the SHARE and UPLOAD extras, and the upload starter adds the server,
 * folder and login. Every notification uses one id, so the indeterminate exporting notice, the
 * upload progress bar and the final result replace each other in place. Upload progress comes from
 * a copy-stream listener that reads totalBytes, and uploadToServer sets that value from the file
 * length before storing.
 */
package np.com.softwel.swmaps.exports.swmz

import android.app.IntentService
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import projects.Project
import projects.ProjectLoader
import java.io.File
import java.io.FileInputStream
import kotlin.math.roundToInt
import np.com.softwel.swmaps.R
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.io.CopyStreamAdapter
import utils.AppState
import utils.AppStorage

class ProjectExportService : IntentService("ProjectExportService") {
    companion object{
        fun startExport(context: Context, fileName:String){
            val service = Intent(context, ProjectExportService::class.java).apply {
                putExtra("FILE_NAME",fileName)
                putExtra("SHARE",false)
                putExtra("UPLOAD", false)
            }
            context.startService(service)
        }

        /**
         * SHARE is false and UPLOAD is true, which sends onHandleIntent into the upload branch.
         * There it reads SERVER, FOLDER, USER and PASSWORD back as required extras.
         */
        fun startUpload(context: Context, fileName:String, server:String, remoteFolder:String, user:String, password:String){
            val service = Intent(context, ProjectExportService::class.java).apply {
                putExtra("FILE_NAME",fileName)
                putExtra("SHARE",false)
                putExtra("UPLOAD", true)
                putExtra("SERVER",server)
                putExtra("FOLDER",remoteFolder)
                putExtra("USER",user)
                putExtra("PASSWORD",password)
            }
            context.startService(service)
        }

    }
    /**
     * Byte length of the file being uploaded. It is set just before storeFile so the listener can
     * turn transferred bytes into a percentage.
     */
    private var totalBytes:Long = 0
    private val logTag = "EXPORT"
    private val notificationId = 87

    /**
     * Each notification helper assigns this before using it, which is why they can dereference it
     * with !!.
     */
    private var notificationManager: NotificationManager? = null


    private fun showResultNotification(msg:String, success:Boolean){
        Log.e(logTag, "Completion Notification=$msg")
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val path = Uri.parse(File(AppStorage.exportDir().absolutePath).absolutePath)
        val builder: android.app.Notification
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(path, "application/zip")
        }
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE }
        val pendingIntent = PendingIntent.getActivity(applicationContext,0,intent, flags )
        var builderCompat = NotificationCompat.Builder(this,AppState.notificationChannelId())
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(msg)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
        // Only a successful result gets a tap action that opens the export folder. A failure shows
        // the error icon and has no content intent.
        if(success){
            builderCompat = builderCompat.setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_export_done_white_24dp)
        }else builderCompat = builderCompat.setSmallIcon(R.drawable.baseline_error_white_24)
        builder = builderCompat.build()
        notificationManager!!.notify(notificationId, builder)
    }

    private fun cancelNotification(){
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(notificationId)
    }

    private fun showExportingNotification(msg:String){
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(this,AppState.notificationChannelId())
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(msg)
            .setSmallIcon(R.drawable.ic_export_white_24dp)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setProgress(0,0,true)
            .build()
        builder.flags = builder.flags or android.app.Notification.FLAG_NO_CLEAR or
                android.app.Notification.FLAG_ONGOING_EVENT
        notificationManager!!.notify(notificationId,builder)
    }

    private fun showUploadProgress(msg:String, progress:Int){
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(this,AppState.notificationChannelId())
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(msg)
            .setSmallIcon(R.drawable.ic_file_upload_white_24dp)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setProgress(100, progress,false)
            .setOngoing(true)
            .build()

        builder.flags = builder.flags or android.app.Notification.FLAG_NO_CLEAR or
                android.app.Notification.FLAG_ONGOING_EVENT

        notificationManager!!.notify(notificationId,builder)
    }

    private val copyListener = object :CopyStreamAdapter(){
        // Holds the last percentage shown, so the notification is not rebuilt for every buffer the
        // transfer reports.
        var lastPercent = 0
        override fun bytesTransferred(
            totalBytesTransferred: Long,
            bytesTransferred: Int,
            streamSize: Long
        ) {
            // For example, 512 of 2048 bytes gives 25. If lastPercent is 20, the bar updates and
            // lastPercent becomes 25.
            val percent = ((totalBytesTransferred.toDouble() / totalBytes.toDouble()) * 100).roundToInt()

            // Refresh the notification only in steps of 5 percent
            if(percent >= lastPercent + 5){
                showUploadProgress(
                    "Uploading Project",
                    percent
                )
                lastPercent = percent
                Log.e(logTag, "Upload progress $percent%")
            }
        }
    }

    /**
     * Connects, logs in, switches to passive binary mode and stores the project file. Every
     * outcome is reported through showResultNotification, and any exception, including a failed
     * connect, ends as an "Upload Failed!" notice.
     */
    fun uploadToServer(server:String, remoteFolder:String, username:String, password:String){
        try {
            val client = FTPClient()

            client.connect(server)

            // The listener is attached before the transfer so storeFile reports its bytes to
            // copyListener.
            client.setCopyStreamListener(copyListener)

            if (client.login(username,password)){

                // Passive mode makes the client open the data connection itself. Binary type sends
                // the file bytes without line-ending conversion.
                client.enterLocalPassiveMode()
                client.setFileType(FTP.BINARY_FILE_TYPE)
                val fileDir = AppStorage.exportDir()

                // Both the local file and the remote name are built from the current project's
                // name plus the project extension, not from the FILE_NAME extra.
                val filename = "${Project.current()!!.name()}.${AppStorage.projectExtension()}"
                val file = File(fileDir,filename)
                totalBytes = file.length()
                val fis = FileInputStream(file)
                Log.e(logTag, "Upload Started")
                // The remote path starts at the server root, so folder "data" and project "site"
                // give /data/site.<extension>. storeFile returns false when the server refuses the
                // transfer.
                val ok = client.storeFile("/${remoteFolder}/${Project.current()!!.name()}.${AppStorage.projectExtension()}",fis)
                Log.e(logTag, "Upload Ended")
                fis.close()
                Log.e(logTag, "Stream closed")
                Log.e(logTag, "Upload Result=$ok")
                if(ok){
                    showResultNotification("Upload complete",true)
                }else showResultNotification(
                    "Upload Failed!",
                    false
                )


                // Logout and disconnect run only in the branch where login succeeded.
                client.logout()
                client.disconnect()

            }else{
                showResultNotification(
                    "Incorrect Username or Password",
                    false
                )
            }

        }catch (e:java.lang.Exception){
            e.printStackTrace()
            showResultNotification(
                "Upload Failed!",
                false
            )
        }
    }

    /**
     * The export always runs first. Share and upload exclude each other, and share wins if both
     * extras are true.
     */
    override fun onHandleIntent(intent: Intent?) {
        if(intent == null) return
        val name = intent.getStringExtra("FILE_NAME")!!

        val shareAfterExport = intent.getBooleanExtra("SHARE",false)
        val uploadAfterExport = intent.getBooleanExtra("UPLOAD",false)

        showExportingNotification(getString(R.string.exporting_project))

        // Writes the file into the export directory, where the share branch addresses it as the
        // name plus the project extension.
        ProjectLoader.exportProject(name)
        if(shareAfterExport){

            cancelNotification()
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "application/zip"
                putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(
                        this@ProjectExportService,
                        "${applicationContext.packageName}.provider",
                        File(AppStorage.exportDir(),"$name.${AppStorage.projectExtension()}")))
                // This flag is required to start an activity from a service context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // Lets the receiving app read the content URI served by this app's provider.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(shareIntent)

        }else if(uploadAfterExport){
            // Only startUpload sets UPLOAD to true, and it always puts these four extras, so the
            // assertions hold for intents it creates.
            val server = intent.getStringExtra("SERVER")!!
            val file = intent.getStringExtra("FOLDER")!!
            val user = intent.getStringExtra("USER")!!
            val password = intent.getStringExtra("PASSWORD")!!
            uploadToServer(server, file,user,password)
        }else{
            showResultNotification("Project exported!",true)
        }
    }
}
