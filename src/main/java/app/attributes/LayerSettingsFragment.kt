/*
 * Shows a bottom sheet with the settings of one feature layer: its name, its attribute list and
 * the field used as its map label. onViewCreated finds the layer in the open project by the
 * "layerId" argument, builds the AttributeListAdapter, routes button clicks to
 * LayerStyleClickListener2 and adapter clicks to LayerStyleCallback, and then fills the label
 * spinner, which reads the adapter's items and so must come after it. The spinner uses two fixed
 * entries mapped to "[NO LABEL]" and "[REMARKS]" and maps every other entry to a field uuid.
 * updateLabelField saves that id, refreshes the layer through the shared MapViewModel, and updates
 * the sheet.
 */
package app.attributes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import androidx.viewbinding.ViewBindings
import app.callbacks.LoadingDialogs
import app.data.model.AttributeField
import app.data.model.FeatureLayer
import app.context.ProjectHelper
import app.layers.AttributeListAdapter
import app.map4.MapViewModel
import app.ui.binding.SheetFeatureLayerSettingsBinding
import np.com.softwel.swmaps.R
import ui.bottomsheet.NonCancelableBottomSheet

class LayerSettingsFragment : NonCancelableBottomSheet() {

    /**
     * Assigned in onViewCreated from the project lookup, replacing any value set before.
     */
    lateinit var layer: FeatureLayer

    private val viewModel: MapViewModel by activityViewModels()
    var binding: SheetFeatureLayerSettingsBinding? = null

    lateinit var attributeListAdapter: AttributeListAdapter
    var callback: () -> Unit = {}
    /**
     * Index 0 is the no-label text and index 1 the remarks text, followed by non-media field names
     * in adapter order; these positions are what the spinner listener decodes.
     */
    var labelOptions = arrayListOf<String>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false, so the container only supplies layout params and the view is
        // attached later by the fragment machinery.
        val view = inflater.inflate(R.layout.sheet_feature_layer_settings, container, false)

        // Reports the first required child view that is absent from the layout
        fun missing(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val btnAddLayerAttr = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnAddLayerAttr)
            ?: missing(R.id.btnAddLayerAttr)
        val btnClose = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnClose)
            ?: missing(R.id.btnClose)
        val root = view as ConstraintLayout
        val lstAttributes = ViewBindings.findChildViewById<ListView>(view, R.id.lstAttributes)
            ?: missing(R.id.lstAttributes)
        val spnLabelField = ViewBindings.findChildViewById<Spinner>(view, R.id.spnLabelField)
            ?: missing(R.id.spnLabelField)
        // These views are checked only for presence and are not kept in the binding.
        ViewBindings.findChildViewById<TextView>(view, R.id.textView3) ?: missing(R.id.textView3)
        ViewBindings.findChildViewById<TextView>(view, R.id.textView4) ?: missing(R.id.textView4)
        ViewBindings.findChildViewById<TextView>(view, R.id.textView6) ?: missing(R.id.textView6)
        val txtLayerName = ViewBindings.findChildViewById<TextView>(view, R.id.txtLayerName)
            ?: missing(R.id.txtLayerName)
        val txtLayerRename = ViewBindings.findChildViewById<TextView>(view, R.id.txtLayerRename)
            ?: missing(R.id.txtLayerRename)
        ViewBindings.findChildViewById<TextView>(view, R.id.txtTitle) ?: missing(R.id.txtTitle)

        binding = SheetFeatureLayerSettingsBinding(
            root, btnAddLayerAttr, btnClose, lstAttributes,
            spnLabelField, txtLayerName, txtLayerRename
        )
        return root
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding ?: return
        // A missing argument or a missing layer throws at once instead of showing an empty sheet.
        val layerId = requireArguments().getString("layerId") ?: throw Exception("Layer ID not set!")

        // Throws NullPointerException if openProject holds no value yet.
        val foundLayer = ProjectHelper.findFeatureLayer(LoadingDialogs.openProject.value!!, layerId)
        layer = foundLayer ?: throw Exception("Layer not found!")

        // The integer passed in picks the action: 0 for the close button here, 1 for rename and 2
        // for adding an attribute below.
        binding!!.btnClose.setOnClickListener(LayerStyleClickListener2(this, 0))

        if (binding != null) {
            attributeListAdapter = AttributeListAdapter(requireActivity(), layer.uuid)
            attributeListAdapter.onMenuClick = LayerStyleCallback(this, 0)
            attributeListAdapter.onLabelClick = LayerStyleCallback(this, 1)
            // Value edits in the list trigger nothing in this sheet.
            attributeListAdapter.onValueChanged = { _, _ ->
            }

            binding!!.lstAttributes.adapter = attributeListAdapter
        }

        binding!!.txtLayerName.text = layer.name

        populateLabelSpinner()

        binding!!.btnAddLayerAttr.setOnClickListener(LayerStyleClickListener2(this, 2))

        binding!!.txtLayerRename.setOnClickListener(LayerStyleClickListener2(this, 1))

    }

    private fun populateLabelSpinner() {
        binding ?: return
        labelOptions = arrayListOf()
        labelOptions.add(getString(R.string.no_label))
        labelOptions.add(getString(R.string._remarks_))

        // Fields whose data type is media are left out, so they can never be chosen as a label.
        attributeListAdapter.items.forEach { attributeField ->
            if (!(attributeField as AttributeField).dataType.isMedia()) {
                labelOptions.add(attributeField.fieldName)
            }
        }

        // Detached while the adapter and initial position change; if a selection callback still
        // arrives, updateLabelField returns early because the id it maps back to already matches.
        binding!!.spnLabelField.onItemSelectedListener = null
        val arrayAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            labelOptions
        )
        binding!!.spnLabelField.adapter = arrayAdapter
        // Holds either one of the two bracketed markers or the uuid of an attribute field.
        val server = layer.labelFieldId

        if (server.isBlank() || server == "[NO LABEL]") {
            binding!!.spnLabelField.setSelection(0)
        } else {
            if (server == "[REMARKS]") {
                binding!!.spnLabelField.setSelection(1)
            } else {
                val fieldName = attributeListAdapter.items.find {
                    (it as AttributeField).uuid == server
                }?.fieldName
                // A uuid that matches no current field gives a null name and falls back to the
                // no-label entry, position 0; e.g. a deleted field with uuid "abc" resets the
                // shown choice to no label.
                val position = labelOptions.indexOf(fieldName ?: getString(R.string.no_label))
                binding!!.spnLabelField.setSelection(position)
            }
        }
        binding!!.spnLabelField.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
              override fun onNothingSelected(adapterView: AdapterView<*>?) {}
              override fun onItemSelected(adapterView: AdapterView<*>?,
                                    view: View?,
                                    selectedIndex: Int,
                                    id: Long) {
                // Callbacks without an adapter view or a row view are ignored.
                if (adapterView == null || view == null) return
                var selectedFieldId: String
                if (selectedIndex == 0) {
                    selectedFieldId = "[NO LABEL]"
                } else if (selectedIndex == 1) {
                    selectedFieldId = "[REMARKS]"
                } else {
                    // Maps the shown name back to a uuid; if several fields share the name the
                    // last one wins, and if none matches the name itself is kept as the id.
                    selectedFieldId = (adapterView.selectedItem as String)
                    attributeListAdapter.items.forEach { item ->
                        if ((item as AttributeField).fieldName == selectedFieldId) {
                            selectedFieldId = item.uuid
                        }
                    }
                }
                updateLabelField(selectedFieldId, updateMap = true)
              }
            }

    }

    // this function is for updating label related field
    fun updateLabelField(fieldId: String, updateMap: Boolean) {
        if (layer.labelFieldId == fieldId) return
        // if same label field id, no need to update

        val db = LoadingDialogs.openProject.value!!
        // Requires openProject to hold a value; the layer is saved to it before the layer manager
        // is asked to refresh by uuid.
        layer.labelFieldId = fieldId
        layer.save(db)
        viewModel.layerManager.refreshLayer(layer.uuid)

        // Without a map update the spinner is rebuilt to show the new id; with one, the new id is
        // handed to the adapter as selectedLayerName and the list is redrawn.
        if (!updateMap) {
            populateLabelSpinner()

        } else {
            attributeListAdapter.selectedLayerName = layer.labelFieldId
            attributeListAdapter.notifyDataSetChanged()
        }
    }

}
