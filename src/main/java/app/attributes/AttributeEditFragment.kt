/*
 * Bottom sheet that either creates a new attribute field for a feature layer or edits an existing
 * one. Its arguments must hold a layerId and a fieldId. A blank fieldId means create; otherwise
 * the matching attribute_fields row is loaded into attribute and shown for editing. onViewCreated
 * wires the close, save and add-option buttons to AttributeDialogClickListener in modes 0, 1 and
 * 2, and the type spinner to DataTypeSpinnerListener in mode 0; these listeners read this
 * fragment's binding, layer, attribute and optionsListAdapter. Callers set onSaveCallback to learn
 * the saved field's uuid.
 */
package app.attributes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import app.callbacks.LoadingDialogs
import app.context.ProjectHelper
import app.data.model.AttributeField
import app.data.model.FeatureLayer
import app.db.AttributeType
import app.gnss.AppUtils
import app.io.getIntColumn
import app.io.getStringColumn
import app.layers.GenericListAdapter
import app.ui.binding.AttributeEditorSheetBinding
import np.com.softwel.swmaps.R
import ui.bottomsheet.NonCancelableBottomSheet

class AttributeEditFragment : NonCancelableBottomSheet() {
    /**
     * Non-null only from onCreateView until onDestroyView. The listeners check it, so a click
     * after the view is gone does nothing.
     */
    var binding:AttributeEditorSheetBinding?=null
    /**
     * Created in onViewCreated. It holds the options that the save listener joins and the
     * add-option listener appends to.
     */
    lateinit var optionsListAdapter:GenericListAdapter
    lateinit var layer: FeatureLayer
    /**
     * Null while creating. When set, saving reuses its uuid and seq.
     */
    var attribute: AttributeField?=null
    /**
     * Defaults to a no-op, so saving still works if the caller never sets it.
     */
    var onSaveCallback:(uuid:String) -> Unit = {}
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = AttributeEditorSheetBinding.inflate(inflater, container)

        return binding!!.root
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.let { db ->
            val dType = db.spnAttrType as Spinner
            // Both arguments are required, and a missing key throws. The fieldId may be blank.
            val layerId = requireArguments().getString("layerId") ?:
            throw Exception("Layer ID not set!")
            val fieldId = requireArguments().getString("fieldId") ?:
            throw Exception("Layer ID not set!")
            // Throws if no project database is open.
            val projectDB = LoadingDialogs
                .openProject.value!!
            // Throws if the layer id matches no feature layer in the project.
            layer = ProjectHelper.findFeatureLayer(projectDB,layerId)?:
            throw Exception("Layer not found!")
            if(fieldId.isNotBlank()) {
                val cursor = projectDB.rawQueryWithArgs(
                    "SELECT * FROM attribute_fields WHERE uuid=?",
                    arrayOf(fieldId)
                )
                // Only the first row is read. An empty result leaves attribute null, so the sheet
                // falls back to create mode. A data_type that findIconType cannot resolve becomes
                // Text.
                attribute = cursor?.let {
                    if (cursor.moveToFirst()) {
                        val uuid = getStringColumn(cursor, "uuid")
                        val layerId = getStringColumn(cursor, "layer_id")
                        val fieldName = getStringColumn(cursor, "field_name")
                        val dTypeStr = getStringColumn(cursor, "data_type")
                        val dataType = AppUtils.findIconType(dTypeStr) ?: AttributeType.Text
                        val options = getStringColumn(cursor, "field_choices")
                        val seq = getIntColumn(cursor, -1, "seq")
                        val field = AttributeField(
                            uuid, layerId, fieldName, dataType, options, seq
                        )
                        field
                    } else null
                }.also {
                    // The cursor is closed after the read, whether or not a row was found.
                    cursor?.close()
                }
            }
            db.btnClose.setOnClickListener(
                AttributeDialogClickListener(this,0)
            )
            (db.btnSave as ImageButton).setOnClickListener(
                AttributeDialogClickListener(this,1)
            )
            // Starts empty; in edit mode the stored choices are added below.
            optionsListAdapter = GenericListAdapter(arrayListOf(), 0)
            (db.lstOptions as ListView).adapter = optionsListAdapter

            // Lists every AttributeType in declaration order, so a type's index in
            // AttributeType.entries equals its spinner position. The edit branch relies on this.
            dType.adapter = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                AttributeType.entries.toTypedArray()
            )
            // Mode 0 shows or hides the options panel according to the selected type.
            dType.onItemSelectedListener = DataTypeSpinnerListener(db,0)
            db.btnAddOption.setOnClickListener(
                AttributeDialogClickListener(this,2)
            )

            attribute?.let { at ->
                db.txtTitle.text = getString(R.string.edit_attribute)
                (db.txtAttrName as EditText).setText(at.fieldName)
                optionsListAdapter.items.addAll(at.getChoices())
                dType.setSelection(
                    AttributeType.entries.indexOf(attribute!!.dataType)
                )
                // The type is locked when editing, so an existing field keeps its data type while
                // its name and choices can still change.
                dType.isEnabled = false
            }
        }
    }


}
