/*
 * Handles clicks for a layer settings fragment, using the kind fixed at construction. Kind 0
 * dismisses the fragment's dialog. Kind 1 opens a rename dialog, but only when the view binding
 * exists and the open project is not locked. Any other kind opens an attribute editor for the
 * layer, and that editor reports back through LayerStyleCallback kind 2, which reloads the
 * attribute list. Every branch works on the fragment passed in, so it has to be attached when the
 * click arrives.
 */
package app.attributes

import android.os.Bundle
import android.view.View
import app.callbacks.LoadingDialogs
import app.db.ProjectDatabase
import app.gnss.AppUtils
import np.com.softwel.swmaps.R

class LayerStyleClickListener2(val fragment: LayerSettingsFragment, val kind: Int): View.OnClickListener {
    override fun onClick(view: View?) {
        when(kind){
            0->{
                fragment.dialog?.dismiss() // Close the dialog when button is clicked
            }
            1->{
                // When the view has already been destroyed, binding is null and the click does
                // nothing.
                fragment.binding?.let { b ->
                    val db = LoadingDialogs.openProject.value as ProjectDatabase
                    if (!db.isLocked()){
                        val title = fragment.getString(R.string.rename_layer)
                        val msg = fragment.getString(R.string.rename_layer_msg,fragment.layer.name)
                        // The input is prefilled with the current layer name.
                        val rename = AppUtils.newDialog(title, msg, fragment.getString(R.string.layer_name), fragment.getString(R.string.rename), fragment.getString(R.string.cancel), true, fragment.layer.name)
                        // After a confirmed rename, the name is saved to the database, the header
                        // text is updated, and the fragment callback is run so that others can see
                        // the new name.
                        rename.onTextConfirmed = { name: String ->
                            fragment.layer.name = name
                            fragment.layer.save(db)
                            b.txtLayerName.text = name
                            fragment.callback()
                        }
                        rename.show(fragment.requireActivity().supportFragmentManager,"")
                    }
                }
            }
            else->{
                // The editor gets the layer uuid under "layerId" and an empty "fieldId".
                val layerId=fragment.layer.uuid
                val bundle = Bundle().apply {
                    putString("layerId", layerId)
                    putString("fieldId", "")
                }
                AttributeEditFragment().apply {
                    arguments =bundle
                    // After the editor saves, kind 2 reloads the attribute list so that the new
                    // field appears.
                    onSaveCallback = LayerStyleCallback(fragment, 2)
                    show(fragment.parentFragmentManager, tag)
                }
            }
        }
    }

}
