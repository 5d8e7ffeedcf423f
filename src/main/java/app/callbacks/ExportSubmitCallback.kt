/*
 * Validates a typed export name and, if it passes, queues a one-time ExportWorker job that exports
 * the open project under that name. The returned Boolean tells the caller whether the name was
 * accepted.
 */
package app.callbacks

import android.widget.Toast
import androidx.work.BackoffPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import app.db.ProjectDatabase
import app.export.DataExportSettings
import java.util.concurrent.TimeUnit
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.export.ExportWorker

class ExportSubmitCallback(
    private val activity: MainActivity,
    private val share: Boolean,
) : (String) -> Boolean {
    override fun invoke(text: String): Boolean {
        if (!FileUtils.isValidFileName(text)) {
            Toast.makeText(activity, activity.getString(R.string.invalid_file_name), Toast.LENGTH_SHORT).show()
            return false
        }

        // flags is always 0 here, and the project name comes from the open project rather than
        // from the typed text.
        val data = DataExportSettings(
            projectName = (LoadingDialogs.openProject.value
                ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase).projectName,
            exportName = text,
            share = share,
            flags = 0
        )
        Toast.makeText(activity, activity.getString(R.string.exporting_data), Toast.LENGTH_SHORT).show()
        // The job runs expedited when quota allows and as normal work otherwise. WorkManager
        // raises the 2-second linear backoff to its 10-second minimum.
        val request = OneTimeWorkRequestBuilder<ExportWorker>()
            .setInputData(data.toData())
            .setExpedited(
                OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST
            )
            .setBackoffCriteria(BackoffPolicy.LINEAR, 2, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(activity).enqueue(request)
        return true
    }
}
