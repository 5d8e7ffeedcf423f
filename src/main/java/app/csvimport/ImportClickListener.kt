/*
 * Handles taps on the CSV import sheet. A kind of 0 only dismisses the sheet's dialog. Any other
 * kind checks the sheet's selections in turn: a checked file row, a FeatureLayer at the spinner's
 * position, the file's presence under the Import folder, a usable project projection and a loaded
 * geoid model. Each failed check shows a short toast and returns before anything starts. When
 * every check passes, a CsvImportJob is launched in the activity's lifecycle scope.
 */
package app.csvimport

import app.callbacks.requireValue
import android.view.View
import android.widget.ListView
import android.widget.Spinner
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.callbacks.LoadingDialogs
import app.callbacks.StorageDirs
import app.data.model.FeatureLayer
import app.db.ProjectDatabase
import app.files.GeoidManager
import app.files.NoGeoidModel
import crs.UtmAutoCrs
import java.io.File
import kotlinx.coroutines.launch
import np.com.softwel.swmaps.R

class ImportClickListener (private val sheet: CsvImportSheet, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                this.sheet.dialog?.dismiss()
            }

            else -> {
                // Without a binding the tap is ignored.
                val csvDescriptionBinding = sheet.binding ?: return

                val listView = csvDescriptionBinding.btnDelete as ListView
                // checkedItemPosition is negative while no row is checked, so a file must be
                // chosen first.
                if (listView.checkedItemPosition < 0) {
                    Toast.makeText(sheet.requireContext(), R.string.select_file, Toast.LENGTH_SHORT).show()
                    return
                }

                val geoPackageSpinner = csvDescriptionBinding.txtAttrName as Spinner
                val itemIndex = geoPackageSpinner.selectedItemPosition

                var targetLayer: FeatureLayer? = null
                if(itemIndex >= 0) {
                    // An out-of-range index or an item that isn't a FeatureLayer is caught and
                    // printed, leaving targetLayer null so the layer toast below fires.
                    try {
                        targetLayer = sheet.pointAdapter.items[itemIndex] as FeatureLayer
                    }
                    catch (exception: Exception){
                        exception.printStackTrace()
                    }
                }

                val fileName = listView.getItemAtPosition((listView.checkedItemPosition)).toString()

                val targetLayerFinal = targetLayer
                if (targetLayerFinal == null){
                    Toast.makeText(sheet.requireContext(), sheet.getString(R.string.select_layer), Toast.LENGTH_SHORT).show()
                    return
                }

                // The list entry is resolved under the Import folder of StorageDirs.storageRoot;
                // picking "pts.csv" reads storageRoot/Import/pts.csv.
                val importDir = File(StorageDirs.storageRoot, "Import")
                val csvFile = File(importDir, fileName)

                if(!csvFile.exists()){
                    Toast.makeText(sheet.requireContext(), R.string.file_not_found, Toast.LENGTH_SHORT).show()
                    return
                }

                val id = targetLayerFinal.uuid
                val csvType = csvDescriptionBinding.lstOptions as Spinner
                // Position 0 of this spinner selects projected coordinates, and the import then
                // refuses a project whose projection value is a UtmAutoCrs.
                val useUTMZone = csvType.selectedItemPosition == 0

                if (useUTMZone) {
                    val projectData = LoadingDialogs.openProject
                    val project = (projectData.value ?: projectData.requireValue()) as ProjectDatabase
                    if (project.projection.value is UtmAutoCrs) {
                        Toast.makeText(sheet.requireContext(), sheet.getString(R.string.project_crs_not_set),
                            Toast.LENGTH_SHORT).show()
                        return
                    }
                }

                val options = csvDescriptionBinding.spnAttrType as Spinner
                // The second option asks for geoid heights; the import stops while the geoid model
                // is a NoGeoidModel.
                val useGeoid = options.selectedItemPosition == 1

                // check if geoid model accepted
                if (useGeoid) {
                    val geoidModel = GeoidManager.geoidModel
                    if (geoidModel is NoGeoidModel){
                        Toast.makeText(sheet.requireContext(), sheet.getString(R.string.geoid_point_error_msg),
                            Toast.LENGTH_SHORT).show()
                        return
                    }
                }

                // With no activity the scope is null, so no job starts and no toast is shown.
                val scope = sheet.activity?.lifecycleScope
                if (scope != null) {
                    scope.launch {
                        // lifecycleScope cancels this coroutine when the activity's lifecycle is
                        // destroyed.
                        CsvImportJob(sheet, id, csvFile, useUTMZone, useGeoid).run()
                    }
                }
            }
        }
    }
}
