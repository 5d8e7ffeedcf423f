/*
 * Builds the non-cancelable alert dialog for creating a new feature layer. It inflates the layout
 * and checks that the required views exist. It then proposes an unused default name and fills a
 * geometry-type spinner. The chosen style is kept in the layer field; the symbol button's style
 * picker replaces it, and it is drawn onto that button for the selected geometry type. The drawn
 * flag is read from the fragment arguments. Add and Cancel get no click handler here, and the
 * show, spinner and symbol-button listeners each receive this fragment.
 */
package app.layers2

import app.callbacks.requireValue
import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBindings

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import app.gnss.sidebar.ItemSelectionListener
import dialogs.DialogShowListener
import app.callbacks.LoadingDialogs
import app.db.GeometryType
import app.db.ProjectDatabase
import app.context.ProjectHelper
import app.icons.StyleIconRenderer
import app.ui.binding.DialogAddFeatureLayerBinding

import np.com.softwel.swmaps.R

class AddFeatureLayerDialog : DialogFragment() {
    /**
     * Style for the new layer, starting as a point style. The style picker's callback swaps in a
     * new object, and AddLayerClickListener copies its shape, colors and stroke width into the
     * saved layer.
     */
    var layer = StyleIconRenderer().apply { geomType = GeometryType.Point }
    /**
     * Assigned in onCreateDialog; reading it earlier, directly or through selectedGeometryType,
     * throws UninitializedPropertyAccessException.
     */
    lateinit var binding: DialogAddFeatureLayerBinding
    /**
     * Told about the new layer only after it has been saved; while null, nobody is notified.
     */
    var listener: LayerEventListener? = null
    var drawn = false
    lateinit var dlg: AlertDialog
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_add_feature_layer, null, false)
        // Each lookup throws a NullPointerException naming the missing id, so a layout without
        // these views fails as soon as the dialog is built.
        val btnLayerSymbol = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnLayerSymbol)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.btnLayerSymbol))
        val spnLayerType = ViewBindings.findChildViewById<Spinner>(view, R.id.spnLayerType)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.spnLayerType))
        // These three label lookups only check that the views are present; their results are not
        // kept in the binding.
        ViewBindings.findChildViewById<TextView>(view, R.id.textView43)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.textView43))
        ViewBindings.findChildViewById<TextView>(view, R.id.textView44)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.textView44))
        ViewBindings.findChildViewById<TextView>(view, R.id.textView45)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.textView45))
        val txtLayerName = ViewBindings.findChildViewById<EditText>(view, R.id.txtLayerName)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.txtLayerName))
        binding = DialogAddFeatureLayerBinding(view as ConstraintLayout, btnLayerSymbol, spnLayerType, txtLayerName)
        builder.setView(binding.root)
        // requireArguments throws if the fragment was created without arguments, and a missing
        // "drawn" key reads as false.
        drawn = requireArguments().getBoolean("drawn")
        if (drawn) {
            builder.setTitle(getString(R.string.new_drawn_feature_layer))
        } else {
            builder.setTitle(getString(R.string.new_feature_layer))
        }
        val name = binding.txtLayerName
        val liveData = LoadingDialogs.openProject
        // Uses the open project's current value and falls back to requireValue only when that
        // value is null.
        val project = liveData.value as ProjectDatabase?
        val layers = ProjectHelper.getFeatureLayers(
            project ?: liveData.requireValue() as ProjectDatabase
        )
        var layerNumber = 1
        var hasLayer: Boolean
        // find the first "LayerN" name not yet used
        while (true) {
            hasLayer = false
            for (layer in layers) {
                if (layer.name == "Layer$layerNumber") {
                    hasLayer = true
                    // A match bumps the number and rescans every layer from the start, so gaps get
                    // filled: with Layer1 and Layer3 present, the default becomes Layer2.
                    layerNumber++
                    break
                }
            }
            if (!hasLayer) {
                break
            }
        }
        name.setText("Layer$layerNumber")

        binding.spnLayerType.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            GeometryType.entries.toTypedArray()
        )
        // Right after the adapter is set, the spinner reports its first entry, so the initial icon
        // is drawn for that geometry type.
        binding.btnLayerSymbol.setImageBitmap(layer.createIconFor(selectedGeometryType))
        binding.btnLayerSymbol.setOnClickListener(AddLayerClickListener(this, 0))
        binding.spnLayerType.onItemSelectedListener = ItemSelectionListener(this,2)
        builder.setView(binding.root)
        // Both buttons get a null handler here; the show listener receives this fragment once the
        // dialog appears.
        builder.setPositiveButton(getString(R.string.add), null)
        builder.setNegativeButton(getString(R.string.cancel), null)
        this.dlg = builder.create()
        // Set on the dialog and on the fragment alike, because DialogFragment reapplies its own
        // cancelable flag to its dialog; together they keep back presses and outside touches from
        // closing it.
        dlg.setCancelable(false)
        dlg.setCanceledOnTouchOutside(false)
        setCancelable(false)
        dlg.setOnShowListener(DialogShowListener(this,1))
        return dlg
    }

    /**
     * Casts whatever the spinner holds, so the adapter must contain GeometryType values and
     * binding must already be set.
     */
    val selectedGeometryType: GeometryType
        get() = binding.spnLayerType.selectedItem as GeometryType
}
