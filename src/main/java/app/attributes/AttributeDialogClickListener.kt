/*
 * Handles the three buttons of the attribute editor sheet, chosen by mode: 0 dismisses the sheet,
 * 1 validates and saves the attribute, and any other value opens a text prompt that appends an
 * option to the fragment's list. Saving reads the AttributeEditFragment's name field, type spinner
 * and optionsListAdapter, and checks them against the layer's stored fields. It then builds an
 * AttributeField, writes it to the open project database and hands its uuid to the fragment's
 * onSaveCallback. Options added in the prompt mode are what saving later joins into the field's
 * choices.
 */
package app.attributes

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import app.callbacks.LoadingDialogs
import app.context.ProjectHelper
import app.data.model.AttributeField
import app.db.AttributeType
import app.gnss.AppUtils
import np.com.softwel.swmaps.R
import java.util.UUID

// mode: 0 = close, 1 = save attribute, otherwise = add an option
class AttributeDialogClickListener(val fragment: AttributeEditFragment, val mode: Int):View.OnClickListener {
    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                fragment.dialog?.dismiss()
            }
            1 -> {
                // Does nothing once the fragment's view is gone. Throws if
                // LoadingDialogs.openProject holds no project database.
                fragment.binding?.let { db ->
                    val projectDB = LoadingDialogs.openProject.value!!
                    // The name is trimmed before every check and is stored trimmed.
                    val attrName = (db.txtAttrName as EditText).text.toString().trim()
                    // An empty or whitespace-only name shows a toast and leaves the sheet open
                    // without saving.
                    if(attrName.isBlank()){
                        Toast.makeText(fragment.requireContext(), fragment.getString(R.string.please_enter_attribute_name),Toast.LENGTH_SHORT).show()
                        return
                    }
                    // Loaded once and reused both for the duplicate-name check and for the next
                    // sequence number.
                    val fields = ProjectHelper.getAttributeFields(projectDB, fragment.layer.uuid)

                    if(fields.isNotEmpty()) {
                        for ( f in fields) {
                            // The match ignores case and spaces around stored names. The field
                            // being edited is skipped by uuid, so an edit can keep its own name or
                            // change only its case. For example, entering "Depth" while another
                            // field is stored as " depth" is rejected.
                            if(f.fieldName.trim().lowercase()==attrName.lowercase() && f.uuid!=fragment.attribute?.uuid){
                                Toast.makeText(fragment.requireContext(), fragment.getString(R.string.attribute_having_name_exists,attrName),Toast.LENGTH_SHORT).show()
                                return
                            }
                        }
                    }

                    // The spinner holds AttributeType values directly, so the selected item is the
                    // type itself.
                    val dType = ((db.spnAttrType as Spinner).selectedItem) as AttributeType
                    // Only the choice-based types carry joined option text; every other type
                    // stores an empty string.
                    val options = if(dType == AttributeType.Options || dType == AttributeType.Checklist)
                        fragment.optionsListAdapter.joinItems()
                    else ""

                    // An Options or Checklist field with no options added is refused, and the
                    // sheet stays open.
                    if((dType == AttributeType.Options || dType == AttributeType.Checklist) && options.isBlank()){
                        Toast.makeText(fragment.requireContext(), fragment.getString(R.string.atleast_one_choice),Toast.LENGTH_SHORT).show()
                        return
                    }
                    val uuid = UUID.randomUUID().toString()
                    val layerId = fragment.layer.uuid
                    // A new field goes after the highest existing seq. With seqs 0, 1 and 4 it
                    // gets 5, and a layer with no fields starts at 0.
                    val seq = if(fields.isNotEmpty()){
                        fields.maxBy { it.seq }.seq + 1
                    } else  0
                    val field = AttributeField(
                        uuid, layerId, attrName, dType, options , seq
                    )
                    // When editing, the fresh uuid and computed seq are replaced by the edited
                    // attribute's, so the field keeps its identity and position.
                    if(fragment.attribute!=null){
                        field.uuid = fragment.attribute!!.uuid
                        field.seq = fragment.attribute!!.seq
                    }
                    field.save(projectDB)
                    // The callback receives the saved uuid before the toast is shown and the sheet
                    // is dismissed.
                    fragment.onSaveCallback(field.uuid)
                    Toast.makeText(fragment.requireContext(), fragment.getString(R.string.attribute_added),Toast.LENGTH_SHORT).show()
                    fragment.dialog?.dismiss()
                }
            }
            else -> {
                val dialog = AppUtils.newDialog(
                    fragment.getString(R.string.add_option),
                    fragment.getString(R.string.enter_option_value),
                    "", fragment.getString(R.string.add),
                    fragment.getString(R.string.cancel),
                    true,"")
                dialog.onTextConfirmed = { v ->
                    if(fragment.optionsListAdapter.items.contains(v)){
                        Toast.makeText(fragment.requireContext(),fragment.getString(
                            R.string.option_already_added),Toast.LENGTH_SHORT).show()
                    }else {
                        fragment.optionsListAdapter.items.add(v)
                        // Redraws the options list so the new entry appears at once.
                        fragment.optionsListAdapter.notifyDataSetChanged()
                    }
                }
                dialog.show(fragment.requireActivity().supportFragmentManager, null)
            }
        }
    }
}
