/*
 * Saves the FTP details typed into the upload sheet, queues a one-off background upload with them,
 * then closes the sheet. Index 0 does all of this, and any other index only closes the sheet. The
 * worker gets the values through its input data, which is read back from the preferences just
 * written.
 */
package ui.ftp

import android.view.View
import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import app.callbacks.Prefs
import com.google.android.material.textfield.TextInputEditText
import np.com.softwel.swmaps.App
import np.com.softwel.swmaps.export.ftp.FtpUploadWorker
import java.util.concurrent.TimeUnit

/**
 * Click handler for [FtpUploadSheet].
 * Index 0 saves the FTP credentials from the sheet and enqueues the upload worker; any other index closes the sheet.
 */
class FtpUploadClickListener(private val sheet: FtpUploadSheet, private val index: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (index) {
            0 -> {
                // Fields are saved only while the sheet's view exists. Otherwise the values read
                // below are the ones saved earlier.
                sheet.binding?.let {
                    Prefs.prefs.edit().putString("FTP_address", (it.txtServerAddress as TextInputEditText).text.toString()).apply()
                    Prefs.prefs.edit().putString("FTP_folder", (it.txtDestinationFolder as TextInputEditText).text.toString()).apply()
                    Prefs.prefs.edit().putString("FTP_username", (it.txtUsername as TextInputEditText).text.toString()).apply()
                    Prefs.prefs.edit().putString("FTP_password", (it.txtPassword as TextInputEditText).text.toString()).apply()
                }

                val context = App.appContext
                val serverAddress = Prefs.prefs.getString("FTP_address", "") ?: ""
                val folderName = Prefs.prefs.getString("FTP_folder", "") ?: ""
                val userName = Prefs.prefs.getString("FTP_username", "") ?: ""
                val password = Prefs.prefs.getString("FTP_password", "") ?: ""

                // These keys are the names the upload worker reads its input under, so they must
                // stay in step with it.
                val data = Data.Builder()
                    .putString("serverAddress", serverAddress)
                    .putString("folderName", folderName)
                    .putString("userName", userName)
                    .putString("password", password)
                    .build()

                // Runs expedited when quota allows and as ordinary work otherwise. On retry the
                // delay grows linearly, and WorkManager raises any delay below its 10-second
                // minimum to that minimum.
                val uploadWork = OneTimeWorkRequestBuilder<FtpUploadWorker>()
                    .setInputData(data)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 2, TimeUnit.SECONDS)
                    .build()

                WorkManager.getInstance(sheet.requireActivity()).enqueue(uploadWork)

                // The work is already queued with WorkManager, so closing the sheet does not stop
                // the upload.
                sheet.dismiss()
            }
            else -> sheet.dismiss()
        }
    }
}
