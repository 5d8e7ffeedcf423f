/*
 * Runs a CSV import for the sheet away from the main thread: it shows a loading dialog, calls the
 * sheet's importLayerCoroutine on Dispatchers.IO, hides the dialog, shows a success or failure
 * toast and then dismisses the sheet.
 */
package app.csvimport

import android.widget.Toast
import app.callbacks.LoadingDialogs
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import np.com.softwel.swmaps.R

public class CsvImportJob(
    private val sheet: CsvImportSheet,
    private val filePath: String,
    private val file: File,
    private val append: Boolean,
    private val skipHeader: Boolean
) {
    public suspend fun run() {
        LoadingDialogs.showLoading(7)
        val success = Ref.BooleanRef()
        // withContext suspends until the import returns, so hideLoading, the toast and dismiss run
        // only after it finishes, back on the caller's dispatcher.
        success.element = withContext(Dispatchers.IO) {
            sheet.importLayerCoroutine(filePath, file, append, skipHeader)
        }
        LoadingDialogs.hideLoading(7)
        if (success.element) {
            Toast.makeText(sheet.requireContext(), sheet.getString(R.string.csv_imported), 0).show()
        } else {
            Toast.makeText(sheet.requireContext(), sheet.getString(R.string.csv_import_failed), 0).show()
        }
        sheet.dismiss()
    }
}
