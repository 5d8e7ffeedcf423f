/*
 * Shows a non-cancelable dialog for adding a WMS layer to the open project or editing an existing
 * one. onCreateDialog builds the view binding and looks up the layer whose id arrives in the
 * "layerId" argument. If that layer is a WMS layer, it pre-fills the fields. Any other match, or
 * none, leaves the dialog in add mode with an empty layerId. WmsDialogClickListener reads binding,
 * editingLayer and listener, and selectLayer writes a chosen WmsLayerInfo entry into the fields.
 */
package app.layers2

import app.callbacks.requireValue
import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBindings
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import np.com.softwel.swmaps.R
import app.callbacks.LoadingDialogs
import app.context.ProjectHelper
import app.data.model.ExternalLayer
import app.db.LayerType
import app.project.db.WmsLayerInfo
import app.db.ProjectDatabase
import dialogs.DialogShowListener
import app.welvilix.LayerEventHandler
import app.ui.binding.DialogAddWmsLayerBinding

class AddWmsLayerDialog : DialogFragment() {

    /**
     * Assigned in onCreateDialog; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: DialogAddWmsLayerBinding
    lateinit var dlg: AlertDialog

    lateinit var layerId: String
    /**
     * Non-null only in edit mode, and then always a WMS layer; the save path updates it in place
     * instead of creating a new layer.
     */
    var editingLayer: ExternalLayer? = null

    var listener: LayerEventHandler? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())

        // Setup
        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_add_wms_layer, null, false)
        // The view is inflated with a null parent, since a dialog view has no container until the
        // AlertDialog attaches it.
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val btnSelectWmsLayer = ViewBindings.findChildViewById<Button>(view, R.id.btnSelectWmsLayer)
            ?: missingView(R.id.btnSelectWmsLayer)
        val chkCached = ViewBindings.findChildViewById<CheckBox>(view, R.id.chkCached) ?: missingView(R.id.chkCached)
        ViewBindings.findChildViewById<TextView>(view, R.id.textView24) ?: missingView(R.id.textView24)
        ViewBindings.findChildViewById<TextView>(view, R.id.textView25) ?: missingView(R.id.textView25)
        ViewBindings.findChildViewById<TextView>(view, R.id.textView26) ?: missingView(R.id.textView26)
        val txtName = ViewBindings.findChildViewById<EditText>(view, R.id.txtName) ?: missingView(R.id.txtName)
        val txtUrl = ViewBindings.findChildViewById<EditText>(view, R.id.txtUrl) ?: missingView(R.id.txtUrl)
        val txtWmsName = ViewBindings.findChildViewById<TextInputEditText>(view, R.id.txtWmsName)
            ?: missingView(R.id.txtWmsName)

        binding = DialogAddWmsLayerBinding(view as ConstraintLayout, btnSelectWmsLayer, chkCached, txtName, txtUrl, txtWmsName)
        builder.setView(binding.root)
        // A missing argument yields an empty id, which goes through the same lookup as any other
        // id.
        layerId = requireArguments().getString("layerId", "")

        val currentProject = LoadingDialogs.openProject
        // The open project comes from LoadingDialogs.openProject, and requireValue is used only
        // when value is null.
        val project = currentProject.value ?: currentProject.requireValue() as ProjectDatabase
        editingLayer = ProjectHelper.findExternalLayer(project, layerId)
        // A layer of another source type with this id is not edited here; clearing both fields
        // makes the dialog behave as if adding a new layer.
        if (editingLayer != null && editingLayer!!.sourceType != LayerType.WMS) {
            editingLayer = null
            layerId = ""
        }
        if (editingLayer != null) {
            val layer = editingLayer!!
            builder.setTitle(R.string.edit_wms_layer)
            binding.txtName.setText(layer.name)
            binding.txtUrl.setText(layer.fullPath)
            binding.chkCached.isChecked = layer.cache
            binding.txtWmsName.setText(layer.wmsLayerName)
        } else {
            builder.setTitle(R.string.add_wms_layer)
        }

        // Events
        binding.btnSelectWmsLayer.setOnClickListener(WmsDialogClickListener(this, 0))

        // Both buttons get no listener here; the DialogShowListener set below runs when the dialog
        // is shown.
        builder.setPositiveButton(getString(R.string.save), null)
        builder.setNegativeButton(getString(R.string.cancel), null)

        // Build dialog
        dlg = builder.create()
        dlg.setCancelable(false)
        dlg.setCanceledOnTouchOutside(false)
        // DialogFragment applies its own isCancelable flag to its dialog, so that flag is set
        // along with the dialog's own; back presses and outside taps then cannot close it.
        isCancelable = false
        dlg.setOnShowListener(DialogShowListener(this, 2))
        return dlg
    }

    /** Fills in the WMS layer picked from the server's capabilities, and its title as the name if none was typed. */
    fun selectLayer(index: Int, list: ArrayList<WmsLayerInfo>) {
        // index must lie within list, otherwise this throws IndexOutOfBoundsException.
        val info = list[index]
        binding.txtWmsName.setText(info.layerName)
        // A name made only of whitespace counts as blank and is replaced by the title.
        if (binding.txtName.text.isBlank()) binding.txtName.setText(info.LayerTitle)
    }

}
