/*
 * Bottom sheet that creates a new project attribute or edits an existing one. The caller passes
 * the name in the attrName argument: a blank name opens an empty form, while a name found among
 * the project attributes fills the form, locks name and type, and shows the delete button. Button
 * taps go to AttributeDialogClickListener with action codes 0 to 3, and that listener reads the
 * fields here, so binding and optionsListAdapter must be set in onViewCreated before any tap.
 */
package app.attributes2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import app.attributes.DataTypeSpinnerListener
import app.callbacks.LoadingDialogs
import app.context.ProjectHelper
import app.data.model.FieldDefinition
import app.db.AttributeDataType
import app.db.ProjectDatabase
import app.layers.GenericListAdapter
import app.ui.binding.AttributeEditorSheetBinding
import np.com.softwel.swmaps.R
import ui.bottomsheet.NonCancelableBottomSheet

class AttributeEditorFragment : NonCancelableBottomSheet() {
    /**
     * Blank means a new attribute; the click listener uses it to choose between add and edit.
     */
    var attributeName: String = ""
    /**
     * Set only when attributeName matches an existing attribute; delete removes this definition.
     */
    var editingAttribute: FieldDefinition? = null
    /**
     * The callbacks default to no-ops, so the sheet still works when the caller sets none.
     */
    var onAttributeUpdated: Function1<FieldDefinition?, Unit> = {}
    var onAttributeAdded: Function1<FieldDefinition?, Unit> = {}
    var onOptionChanged: Function1<FieldDefinition?, Unit> = {}
    /**
     * Non-null only between onCreateView and onDestroyView; it is cleared there so the sheet holds
     * no views after they are destroyed.
     */
    var binding: AttributeEditorSheetBinding? = null
    /**
     * Assigned at the end of onViewCreated; the listener may replace it when it rebuilds the
     * option list.
     */
    lateinit var optionsListAdapter: GenericListAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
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

        val binding = binding ?: return
        val nameInput = binding.txtAttrName as EditText
        val titleText = binding.txtTitle
        val btnDelete = binding.btnDelete as ImageButton
        val typeSpinner = binding.spnAttrType as Spinner

        binding.btnClose.setOnClickListener(AttributeDialogClickListener(this, 0))
        (binding.btnSave as ImageButton).setOnClickListener(
            AttributeDialogClickListener(this, 1)
        )
        btnDelete.setOnClickListener(AttributeDialogClickListener(this, 2))


        // The spinner items are the AttributeDataType entries themselves, so selectedItem can be
        // cast straight back to the enum.
        typeSpinner.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            AttributeDataType.entries
        )
        typeSpinner.onItemSelectedListener = DataTypeSpinnerListener(binding)
        binding.btnAddOption.setOnClickListener(AttributeDialogClickListener(this, 3))

        // A missing argument defaults to empty, which means a new attribute.
        attributeName = requireArguments().getString("attrName", "")
        titleText.text = getString(R.string.new_project_attribute)
        var choicesList = mutableListOf<String>()
        if (attributeName.isNotBlank()) {
            val database = LoadingDialogs.openProject.value!! as ProjectDatabase
            val attributes = ProjectHelper.getProjectAttributes(database)
            editingAttribute = attributes.find { it.name == attributeName }
            val attribute = editingAttribute
            if (attribute != null) {
                if (attribute.dataType == AttributeDataType.Options) {
                    // The choices are copied, so the adapter edits its own list rather than the
                    // attribute's.
                    choicesList = ArrayList(attribute.fieldChoices)
                }
                // These positions assume Text, Numeric and Options are the first three
                // AttributeDataType entries, in that order.
                when (attribute.dataType) {
                    AttributeDataType.Text -> {
                        typeSpinner.setSelection(0)
                    }

                    AttributeDataType.Numeric -> {
                        typeSpinner.setSelection(1)
                    }

                    AttributeDataType.Options -> {
                        typeSpinner.setSelection(2)
                    }
                }
                nameInput.setText(attributeName)
                // Name and type are locked while editing, so only the option list can change.
                typeSpinner.isEnabled = false
                nameInput.isEnabled = false
                btnDelete.visibility = View.VISIBLE
                titleText.text = getString(R.string.edit_project_attribute)
            }
        }
        // Created in both modes; for a new attribute, or one that is not Options, it starts empty.
        optionsListAdapter =
            GenericListAdapter(ArrayList<Any>(choicesList), 0)
        (binding.lstOptions as ListView).adapter = optionsListAdapter
    }
}
