/*
 * Handles values returned to a layer settings fragment, choosing what to do from the kind fixed at
 * construction. Kind 0 takes an AttributeField and, only when the open project database is not
 * locked, asks for confirmation before deleting that field and its stored values. Kind 1 passes a
 * string on as the new label field. Any other kind expects a string and reloads the attribute
 * list. Every branch refreshes or updates the fragment it was built with.
 */
package app.attributes

import app.callbacks.LoadingDialogs
import app.data.model.AttributeField
import app.db.ProjectDatabase
import app.dialogs.ConfirmDialogFragment
import np.com.softwel.swmaps.R

class LayerStyleCallback(val fragment: LayerSettingsFragment, val kind: Int): (Any?)->Unit {
    override fun invoke(value: Any?) {
        when(kind){
            0-> {
                val item = value  as AttributeField
                // Casting a null value to ProjectDatabase throws, so this branch needs a project
                // to be open.
                val db = LoadingDialogs.openProject.value as ProjectDatabase
                if (!db.isLocked()) {
                    val title = fragment.requireContext().getString(R.string.delete_attribute)
                    val msg = fragment.requireContext()
                        .getString(R.string.delete_attribute_question, item.fieldName)
                    val no = fragment.requireContext().getString(R.string.no)
                    val yes = fragment.requireContext().getString(R.string.yes)
                    ConfirmDialogFragment().apply {
                        with(ConfirmDialogFragment) { newInstance(title, msg, yes, no, true) }
                        onPositive = {
                            db.delete("attribute_values", "field_id=?", arrayOf(item.uuid))
                            db.delete("attribute_fields", "uuid=?", arrayOf(item.uuid))
                            fragment.attributeListAdapter.refresh()
                        }
                        show(fragment.parentFragmentManager, tag)
                    }
                }
            }
            1->{
                fragment.updateLabelField(value as String, false)
            }
            else->{
                // This cast throws ClassCastException for a non-string value, even though the
                // value is not used afterward.
                value as String
                fragment.attributeListAdapter.refresh()
            }
        }
    }

}
