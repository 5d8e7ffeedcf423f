/*
 * Handles the EPSG dialog's two buttons: action 0 applies the code the dialog last matched to the
 * open project and closes the dialog, and any other action only closes it.
 */
package app.crs

import app.callbacks.requireValue
import android.view.View
import android.widget.Toast
import app.callbacks.LoadingDialogs
import app.db.ProjectDatabase
import crs2.EpsgProjectedCrs
import np.com.softwel.swmaps.R

class EpsgClickListener(val dialog: EpsgCrsDialogFragment, val actionId: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (actionId) {
            0 -> {
                val matched = dialog.matchedCrs
                // EpsgTextWatcher rewrites matchedCrs on every edit; while it is null the toast is
                // shown and the dialog stays open.
                if (matched == null) {
                    Toast.makeText(dialog.requireContext(), dialog.getString(R.string.no_matching_projected_crs_found), Toast.LENGTH_SHORT).show()
                } else {
                    val crs = EpsgProjectedCrs(
                        name = matched.name,
                        code = matched.code,
                        unit = matched.unit
                    )
                    val database = LoadingDialogs.openProject
                    // Falls back to requireValue() only when openProject holds no value.
                    val projectDatabase = database.value ?: database.requireValue() as ProjectDatabase
                    projectDatabase.setProjection(crs)
                    dialog.dismiss()
                }
            }
            else -> {
                dialog.dismiss()
            }
        }
    }
}
