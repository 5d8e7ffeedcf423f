/*
 * Handles clicks in the custom CRS list. An instance is built either for the list sheet (fragment
 * set, adapter null) or for one list row (adapter and position set). Adding first asks which kind
 * of system to create, and editing reuses the row's stored type and id. Both then open the
 * matching editor sheet through openSheet, whose onSaved callback reloads the list. Deleting asks
 * for confirmation, removes the definition through the DAO and then reloads.
 */
package app.settings

import android.view.View
import androidx.fragment.app.FragmentManager
import adapters.InstrumentListAdapter
import app.crs.ui.CustomCrsSheet
import app.crs.ui.ProjectionCrsSheet
import app.database.gnss.AppDatabaseHolder
import app.database.gnss.CrsDefinition
import app.dialogs.ConfirmDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import np.com.softwel.swmaps.R

/**
 * The custom CRS list's buttons. From the list sheet, action 0 closes it and 1 adds a system.
 * From a list row, action 0 edits that row's definition and 1 asks before deleting it.
 */
class CrsClickListener private constructor(
    val fragment: CrsListFragment?,
    val adapter: InstrumentListAdapter?,
    val position: Int,
    val action: Int
) : View.OnClickListener {
    /**
     * Sheet form: the -1 position is never read, because onClick takes the fragment branch first.
     */
    constructor(fragment: CrsListFragment, action: Int) : this(fragment, null, -1, action)
    constructor(adapter: InstrumentListAdapter, position: Int, action: Int) : this(null, adapter, position, action)

    override fun onClick(view: View) {
        // The fragment is checked first, so an instance with both fragment and adapter set would
        // act as the sheet form.
        if (fragment != null) {
            if (action == 0) {
                fragment.dismiss()
            } else {
                // The two kinds of system a user can define
                val items = arrayOf<CharSequence>(fragment.getString(R.string.custom), fragment.getString(R.string.nepal_mutm))
                MaterialAlertDialogBuilder(fragment.requireContext()).setItems(items) { _, which ->
                    openSheet(fragment.parentFragmentManager, if (which == 0) "CUSTOM_TM" else "NEPAL_MUTM", 0) {
                        fragment.adapter.reload()
                    }
                }.show()
            }
        } else if (adapter != null) {
            // The row item must be a CrsDefinition. Its crsType picks the sheet and its id is
            // handed to that sheet as editId.
            val item = adapter.getItem(position) as CrsDefinition
            val fm = adapter.selectedId as FragmentManager
            if (action == 0) {
                openSheet(fm, item.crsType, item.id) { adapter.reload() }
            } else {
                val context = adapter.context
                val dialog = ConfirmDialogFragment()
                with(ConfirmDialogFragment) {
                    dialog.newInstance(item.name, context.getString(R.string.are_you_sure),
                        context.getString(R.string.yes), context.getString(R.string.no), true)
                }
                // Deletion and the reload run only on a positive answer; the reload comes after
                // the delete so that the list is read without the row.
                dialog.onPositive = {
                    AppDatabaseHolder.crsDefDao().delete(item)
                    adapter.reload()
                }
                dialog.show(fm, "")
            }
        }
    }

    companion object {
        private fun openSheet(fm: FragmentManager, crsType: String, editId: Int, onSaved: () -> Unit) {
            // Any type other than NEPAL_MUTM, CUSTOM_TM included, opens the custom sheet; both
            // sheets get the same editId and onSaved.
            if (crsType == "NEPAL_MUTM") {
                ProjectionCrsSheet().also { it.editId = editId; it.onSaved = onSaved }.show(fm, "")
            } else {
                CustomCrsSheet().also { it.editId = editId; it.onSaved = onSaved }.show(fm, "")
            }
        }
    }
}
