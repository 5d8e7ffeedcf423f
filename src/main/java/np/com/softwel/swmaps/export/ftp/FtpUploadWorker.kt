/*
 * Exports the currently open project with ReportExporter and uploads the resulting file to an FTP
 * server named in the work's input data. The upload uses Apache Commons Net in passive binary
 * mode, with a copy-stream listener attached to the client. Every notification this worker posts,
 * from the starting notice through progress to the result, uses the same fixed id, so each one
 * replaces the last. The work ends with success only when the server accepts the stored file.
 */
package np.com.softwel.swmaps.export.ftp

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.callbacks.LoadingDialogs
import app.db.ProjectDatabase
import app.export.DataExportSettings
import app.ftp.FtpProgressListener
import app.ftp.FtpUploadSettings
import app.geo.GeoUtils
import report.ReportExporter
import java.io.FileInputStream
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient

class FtpUploadWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    val logTag = "FTP"
    /**
     * Shared by postNotification and getForegroundInfo, so each new notification replaces the
     * previous one instead of stacking up.
     */
    val notificationId = 44 // fixed notification ID
    /**
     * Set by the upload step and shown in the final result notification.
     */
    var resultMessage = ""
    /**
     * Size of the file being uploaded, set just before the transfer starts. It stays 0 until then.
     */
    var totalBytes = 0L
    /**
     * Built with this worker and attached to the FTP client, which reports transfer progress to it
     * while storeFile runs.
     */
    val progressListener = FtpProgressListener(this)

    /**
     * Used by all three notification builders. On API 26 and up it registers the channel on each
     * call, which only updates a channel that already exists. Below 26 it returns an empty id,
     * which is ignored there.
     */
    fun createChannelId():String {
        val channelId = if (Build.VERSION.SDK_INT >= 26) {
            val name = "FTP Upload"
            val descriptionText = "FTP File uploading notification"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel =
                NotificationChannel(
                    "np.com.softwel.swmaps.export.ftp",
                    name,
                    importance
                )
            mChannel.description = descriptionText
            val notificationManager =
                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
            "np.com.softwel.swmaps.export.ftp"
        } else {
            ""
        }
        return channelId
    }

    /**
     * progress is read against a maximum of 100, so 0 shows an empty bar and 50 a half-full one.
     * The notification is ongoing, so the user cannot swipe it away.
     */
    fun createProgressNotification(progress: Int): Notification {
        val intent = Intent(applicationContext, MainActivity::class.java)
        val pi: PendingIntent =
            PendingIntent.getActivity(
                applicationContext,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        val channelId = createChannelId()

        val builder =
            NotificationCompat.Builder(applicationContext, channelId)
                .setContentTitle(applicationContext.getString(R.string.uploading_file))
                .setContentText(applicationContext.getString(R.string.please_wait))
                .setSmallIcon(R.drawable.baseline_file_upload_24)
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        applicationContext.resources,
                        R.mipmap.ic_launcher
                    )
                )
                .setProgress(100, progress, false)
                .setOngoing(true)
                .setContentIntent(pi)

        return builder.build()
    }

    /**
     * This notification is not marked ongoing, so posting it under the same id replaces the
     * undismissable progress notice with one the user can clear.
     */
    fun createResultNotification(msg: String, success: Boolean): Notification {
        val intent = Intent(applicationContext, MainActivity::class.java)
        val pi: PendingIntent =
            PendingIntent.getActivity(
                applicationContext,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        val channelId = createChannelId()

        val builder = NotificationCompat.Builder(applicationContext, channelId).setContentTitle(
            applicationContext.getString(R.string.upload_to_ftp)
        )
            .setContentText(msg)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    applicationContext.resources,
                    R.mipmap.ic_launcher
                )
            )
        // Only a successful result opens MainActivity when tapped. A failure shows the error icon
        // and does nothing on tap.
        if (success) {
            builder.setContentIntent(pi).setSmallIcon(R.drawable.baseline_download_done_24)
        } else {
            builder.setSmallIcon(R.drawable.baseline_error_outline_24)
        }

        return builder.build()
    }

    /**
     * Runs the export and then the upload, in that order. The upload is skipped when the export
     * gives no file.
     */
    override fun doWork(): Result {
        Log.i(logTag, "FTP Upload work started")

        // Extract upload settings from input data
        val serverAddress = inputData.getString("serverAddress") ?: ""
        val folderName = inputData.getString("folderName") ?: ""
        val userName = inputData.getString("userName") ?: ""
        val password = inputData.getString("password") ?: ""
        val upSettings = FtpUploadSettings()
        upSettings.serverAddress = serverAddress
        upSettings.folderName = folderName
        upSettings.userName = userName
        upSettings.password = password

        val intent = Intent(applicationContext, MainActivity::class.java)
        val pi: PendingIntent =
            PendingIntent.getActivity(
                applicationContext,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        val channelId = createChannelId()

        // This first notice carries the exporting title while the file is being built, before any
        // progress is shown.
        val builder =
            NotificationCompat.Builder(applicationContext, channelId)
                .setContentTitle(applicationContext.getString(R.string.exporting_data))
                .setContentText(applicationContext.getString(R.string.please_wait))
                .setSmallIcon(R.drawable.baseline_file_upload_24)
                .setContentIntent(pi)

        val notification = builder.build()
        postNotification(notification)

        // Call the export method
        var file = try {
            // A non-null value of another type makes the cast throw. If the value is still null
            // after opening the last project, the !! throws. Both are caught below and end as a
            // failed export.
            val msg = LoadingDialogs.openProject.value as ProjectDatabase?
                ?: run {
                    // Load the project first when none is available yet
                    GeoUtils.openLastProject()
                    LoadingDialogs.openProject.value!! as ProjectDatabase
                }
            // Flag 8: the archive is built without media files.
            val setting = DataExportSettings(
                projectName = msg.projectName, exportName = msg.projectName, share = false, flags = 8
            )
            val exporter = ReportExporter(setting)
            // Any exception here, including one from the project lookup above, leaves file null.
            exporter.export()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        // A failed export posts the failure result and stops before any connection to the server
        // is made.
        if (file == null) {
            val failedMessage = applicationContext.getString(R.string.upload_failed)
            postNotification(createResultNotification(failedMessage, false))
            return Result.failure()
        }

        //Show upload progress at 0%
        postNotification(createProgressNotification(0))

        // Stays false unless storeFile reports success. A rejected login or any exception leaves
        // it false.
        var success = false

        //Upload file to FTP server
        try {
            val ftpClient = FTPClient()
            // The address may carry a port as host:port; without one the FTP port 21 is used.
            val hostPort = upSettings.serverAddress.split(":")
            // Example: host:2121 splits into two parts and connects on port 2121. An address with
            // more than one colon goes to connect whole. A non-numeric port makes toInt throw,
            // which is caught as a failed upload.
            if (hostPort.size == 2) ftpClient.connect(hostPort[0], hostPort[1].toInt()) else ftpClient.connect(upSettings.serverAddress)

            // The listener is set before login so that it is already in place when the transfer
            // starts.
            ftpClient.setCopyStreamListener(progressListener)
            if (ftpClient.login(upSettings.userName, upSettings.password)) {
                // Passive mode makes the client open the data connection to the server, which
                // works from behind NAT. Binary type stops Commons Net's default ASCII mode from
                // converting line endings in the file.
                ftpClient.enterLocalPassiveMode()
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE)

                totalBytes = file.length()
                //Start upload
                val input = FileInputStream(file)
                // An empty folder name gives a path such as //file.zip. The folder must already
                // exist on the server, because storing a file does not create directories.
                val remotePath = "/${upSettings.folderName}/${file.name}"
                // storeFile returns false when the server rejects the transfer, rather than
                // throwing.
                val ok=ftpClient.storeFile(remotePath,input)
                input.close()

                if(ok){
                    resultMessage = applicationContext.getString(R.string.upload_complete)
                    success = true
                } else{
                    resultMessage = applicationContext.getString(R.string.upload_failed)
                }

                ftpClient.logout()
                ftpClient.disconnect()
            } else {
                // A rejected login skips the transfer and reports wrong credentials.
                resultMessage = applicationContext.getString(R.string.incorrect_username_or_password)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            resultMessage = applicationContext.getString(R.string.upload_failed)
        }

        // The result replaces the progress notification under the shared id.
        postNotification(createResultNotification(resultMessage, success))

        if (success) {
            return Result.success()
        } else {
            return Result.failure()
        }
    }

    override fun getForegroundInfo(): ForegroundInfo {
        // Expedited work runs as a foreground service below API 31 and needs this notification.
        return ForegroundInfo(notificationId, createProgressNotification(0))
    }

    /**
     * Every post uses the fixed notificationId. Without notification permission the post is
     * skipped and the work carries on.
     */
    fun postNotification(n: Notification) {
        with(NotificationManagerCompat.from(applicationContext)) {
            if (ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                notify(notificationId, n)
            }
        }
    }
}
