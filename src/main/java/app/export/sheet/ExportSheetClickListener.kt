/*
 * Turns a tap on one of the export sheet's buttons into an action. Mode 0 just closes the sheet.
 * Any other mode reads the sheet's inputs, checks the file name, packs everything into
 * DataExportSettings and queues a WorkManager job that runs ExportWorker, then closes the sheet.
 * The listener keeps no state of its own and reads the fragment's binding, exportType, share flag
 * and layerCheckBoxes only at tap time, so the fragment's onViewCreated must have filled them
 * first.
 */
package app.export.sheet

import app.callbacks.requireValue
import android.view.View
import android.widget.Toast
import androidx.work.BackoffPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import app.callbacks.FileUtils
import app.callbacks.LoadingDialogs
import app.export.DataExportSettings
import java.util.concurrent.TimeUnit
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.export.ExportWorker

class ExportSheetClickListener(
    val fragment: ExportSheetFragment,
    val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            0 -> fragment.dismiss()
            else -> {
                // If the sheet's view is already destroyed, binding is null and the tap does
                // nothing.
                val b = fragment.binding ?: return
                val chkExportVertices = b.chkExportVertices
                val exportName = b.txtExportName.text.toString()
                // An invalid name shows a toast and returns before any work is queued, so the
                // sheet stays open for the user to edit the name.
                if (!FileUtils.isValidFileName(exportName)) {
                    Toast.makeText(fragment.requireContext(), R.string.invalid_file_name, Toast.LENGTH_SHORT).show()
                    return
                }

                // For example, KML with rdoKml unchecked gives "kmz", and Spreadsheet with rdoXls
                // unchecked gives "ods"; Shapefile, SWMZ and any other type get an empty
                // extension.
                val format = when (fragment.exportType) {
                    ExportType.KML -> if (b.rdoKml.isChecked) "kml" else "kmz"
                    ExportType.Spreadsheet -> if (b.rdoXls.isChecked) "xlsx" else "ods"
                    else -> ""
                }

                // The fragment stores each layer's id as the checkbox's Long tag, so this keeps
                // the ids of the ticked layers only, in checkbox order.
                val checkedLayers = fragment.layerCheckBoxes.filter { it.isChecked }.map { it.tag as Long }
                val projectData = LoadingDialogs.openProject
                val settings = DataExportSettings(
                    exportType = fragment.exportType,
                    projectName = (projectData.value ?: projectData.requireValue()).projectName,
                    exportName = exportName,
                    exportMediaFiles = b.chkMediaFiles.isChecked,
                    exportPhotoPoints = b.chkPhotos.isChecked,
                    exportTrackLines = b.chkTracks.isChecked,
                    exportTrackPoints = chkExportVertices.isChecked,
                    exportFeatureVertices = chkExportVertices.isChecked,
                    exportAllLayers = b.chkAllLayers.isChecked,
                    export2D = b.rdo2dShapefiles.isChecked,
                    export3D = b.rdo3dShapefiles.isChecked,
                    layersToExport = checkedLayers.toMutableList(),
                    share = fragment.share,
                    extension = format,
                )

                Toast.makeText(fragment.requireContext(), fragment.getString(R.string.exporting_data), Toast.LENGTH_SHORT).show()
                // The job runs expedited when quota allows and as normal work otherwise; on retry,
                // linear backoff waits 2, 4, 6 seconds and so on.
                val request = OneTimeWorkRequest.Builder(ExportWorker::class.java)
                    .setInputData(settings.toData())
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 2, TimeUnit.SECONDS)
                    .build()
                WorkManager.getInstance(fragment.requireContext()).enqueue(request)
                // The sheet is dismissed only after enqueueing, and the queued work does not
                // depend on the sheet staying open.
                fragment.dismiss()
            }
        }
    }
}
