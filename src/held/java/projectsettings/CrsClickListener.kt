package projectsettings

import adapters.InstrumentListAdapter
import android.view.View
import androidx.fragment.app.FragmentManager
import app.crs.ui.CustomCrsSheet
import app.crs.ui.ProjectionCrsSheet
import app.database.gnss.AppDatabaseHolder
import app.database.gnss.CrsDefinition
import app.dialogs.ConfirmDialogFragment
import np.com.softwel.swmaps.R

/**
 * The buttons of one row in the saved coordinate system list: kind 0 opens the row's definition
 * for editing, kind 1 asks before deleting it. The list reloads after either change.
 */
class CrsClickListener(val adapter: InstrumentListAdapter, val position: Int, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        val crs = adapter.items[position] as CrsDefinition
        // In the CRS list the adapter keeps the fragment manager in selectedId.
        val fragmentManager = adapter.selectedId as FragmentManager
        when (kind) {
            0 -> {
                if (crs.crsType == "NEPAL_MUTM") {
                    val sheet = ProjectionCrsSheet()
                    sheet.editId = crs.id
                    sheet.onSaved = { adapter.reload() }
                    sheet.show(fragmentManager, "")
                } else {
                    val sheet = CustomCrsSheet()
                    sheet.editId = crs.id
                    sheet.onSaved = { adapter.reload() }
                    sheet.show(fragmentManager, "")
                }
            }
            else -> {
                val context = adapter.context
                val dialog = ConfirmDialogFragment()
                with(ConfirmDialogFragment) {
                    dialog.newInstance(
                        crs.name,
                        context.getString(R.string.are_you_sure),
                        context.getString(R.string.yes),
                        context.getString(R.string.no),
                        true
                    )
                }
                dialog.onPositive = {
                    AppDatabaseHolder.crsDefDao().delete(crs)
                    adapter.reload()
                }
                dialog.show(fragmentManager, "")
            }
        }
    }
}
