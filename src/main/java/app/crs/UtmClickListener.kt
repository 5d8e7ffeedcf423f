/*
 * Handles the UTM dialog's buttons: action 0 turns the spinner selection into a UTM EPSG code,
 * looks it up and sets it as the project projection; other actions only close the dialog.
 */
package app.crs

import app.callbacks.requireValue
import android.view.View
import android.widget.Spinner
import app.callbacks.LoadingDialogs
import app.db.ProjectDatabase
import crs2.EpsgCrsName
import crs2.EpsgProjectedCrs

class UtmClickListener(val owner: UtmCrsDialogFragment, val actionId: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (actionId) {
            0 -> {
                val binding = owner.binding
                val spinner = binding.store as Spinner

                // Items alternate north and south for each zone, so position / 2 is the zero-based
                // zone and an odd position means south. For example, position 5 gives 2 + 32701 =
                // 32703 (UTM-03S), and position 4 gives 32603.
                var zone = spinner.selectedItemPosition / 2
                if (spinner.selectedItemPosition % 2 == 1) {
                    // south
                    zone += 32701
                } else {
                    // north
                    zone += 32601
                }
                val matchedCode = EpsgCrsName.entries.find { it.code == zone }
                // When no entry matches, nothing happens and the dialog stays open.
                if (matchedCode != null) {
                    val crs = EpsgProjectedCrs(
                        name = matchedCode.name,
                        code = matchedCode.code,
                        unit = matchedCode.unit
                    )
                    val database = LoadingDialogs.openProject
                    val projectDatabase = database.value ?: database.requireValue() as ProjectDatabase
                    projectDatabase.setProjection(crs)
                    owner.dismiss()
                }
            }
            else -> {
                owner.dismiss()
            }
        }
    }
}
