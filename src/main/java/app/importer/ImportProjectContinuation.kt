/*
 * Finishes a project import: it passes the result to the callback held by the wrapper, which must
 * be a (Boolean) -> Unit, then shows a success or failure toast.
 */
package app.importer

import android.widget.Toast
import app.codec.TypedWrapper
import app.context.ProjectHelper
import np.com.softwel.swmaps.R

class ImportProjectContinuation(
    private val holder: TypedWrapper,
    private val success: Boolean,
) {
    operator fun invoke() {
        val callback = holder.target as Function1<Boolean, Unit>
        callback(success)

        if (success) {
            Toast.makeText(ProjectHelper.getAppContext(), R.string.project_imported, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(ProjectHelper.getAppContext(), R.string.project_import_failed, Toast.LENGTH_SHORT).show()
        }
    }
}
