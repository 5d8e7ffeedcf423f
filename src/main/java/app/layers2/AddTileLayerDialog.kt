/*
 * Shows a dialog that cannot be cancelled, with fields for an online tile layer's name, URL and
 * tile-cache flag. The fields are filled from an existing XYZ layer when the "layerId" argument
 * matches one, and left blank for a new layer otherwise. The binding, layer and listener fields
 * stay public after creation so other classes can read the entered values and the layer being
 * edited. Both buttons get null handlers here, and a DialogShowListener with option 3 is attached
 * to run when the dialog is shown.
 */
package app.layers2

import app.callbacks.requireValue
import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.callbacks.LoadingDialogs
import app.context.ProjectHelper
import app.data.model.ExternalLayer
import app.db.LayerType
import app.db.ProjectDatabase
import app.welvilix.LayerEventHandler
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dialogs.DialogShowListener
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.databinding.DialogAddXyzTilesBinding

class AddTileLayerDialog : DialogFragment() {
    lateinit var binding: DialogAddXyzTilesBinding
    lateinit var dlg: AlertDialog
    lateinit var layerId: String
    var layer: ExternalLayer? = null
    var listener: LayerEventHandler? = null
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())
        binding = DialogAddXyzTilesBinding.inflate(requireActivity().layoutInflater)
        builder.setView(binding.root)
        layerId = requireArguments().getString("layerId", "")
        val db = LoadingDialogs.openProject.value
            ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase
        // Only XYZ layers can be edited here; anything else opens as a new layer
        layer = ProjectHelper.findExternalLayer(db, layerId)?.let { layerRef ->
            if (layerRef.sourceType == LayerType.XYZ) {
                layerRef
            } else {
                // Clearing layerId keeps it consistent with a null layer, so a layer of any other
                // type is never edited in this dialog.
                layerId = ""
                null
            }
        }
        layer?.let {
            builder.setTitle(R.string.edit_online_tile_layer)
            binding.txtLayerName.setText(it.name)
            binding.txtURL.setText(it.fullPath)
            binding.chkCacheTiles.isChecked = it.cache
        } ?: builder.setTitle(R.string.add_online_tile_layer)
        builder.setPositiveButton(getString(R.string.save), null)
        builder.setNegativeButton(getString(R.string.cancel), null)
        dlg = builder.create()
        // Cancellation is turned off on both the dialog and the fragment, so neither the back key
        // nor an outside tap closes it.
        dlg.setCancelable(false)
        dlg.setCanceledOnTouchOutside(false)
        isCancelable = false
        dlg.setOnShowListener(DialogShowListener(this, 3))
        return dlg
    }
}
