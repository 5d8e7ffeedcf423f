/*
 * Handles clicks in the WMS dialog, and mode picks the action: 0 starts a LayerCoroutine for the
 * typed URL, 1 validates and saves the layer, and any other value dismisses the dialog. Every read
 * goes through dialog.binding, so a click must only arrive after AddWmsLayerDialog.onCreateDialog
 * has run. Saving either updates dialog.editingLayer in place or creates a new ExternalLayer with
 * a z_index one above the highest in either layer table. Either way it writes the layer to the
 * open project, shows a toast and calls dialog.listener.
 */
package app.layers2

import app.callbacks.requireValue
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.callbacks.LoadingDialogs
import app.data.model.ExternalLayer
import app.db.LayerType
import app.db.ProjectDatabase
import app.feature.LayerCoroutine
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.launch
import np.com.softwel.swmaps.R

class WmsDialogClickListener(
    private val dialog: AddWmsLayerDialog,
    private val mode: Int
): View.OnClickListener {

    override fun onClick(v: View) {
        when(mode) {
            0 -> {
                // The URL is trimmed, so whitespace-only input counts as blank and shows the
                // prompt instead of launching the coroutine.
                val url = dialog.binding.txtUrl.text.toString().trim()
                if (url.isBlank()) {
                    Toast.makeText(
                        dialog.requireContext(),
                        R.string.enter_layer_url,
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // The coroutine runs in the activity's lifecycleScope, so it is cancelled with
                    // the activity, not when this dialog closes.
                    dialog.requireActivity().lifecycleScope.launch(
                        block = LayerCoroutine(url, dialog)
                    )
                }
            }
            1 -> {
                val name = dialog.binding.txtName.text.toString().trim()
                val url = dialog.binding.txtUrl.text.toString().trim()
                val wmsLayerName = dialog.binding.txtWmsName.text.toString().trim()
                val isCached = dialog.binding.chkCached.isChecked

                // Checks run in the order name, URL, WMS layer name; only the first blank field is
                // reported, and the dialog stays open for correction.
                if (name.isBlank()) {
                    Toast.makeText(
                        dialog.requireContext(),
                        R.string.enter_layer_name, Toast.LENGTH_SHORT
                    ).show()
                } else if (url.isBlank()) {
                    Toast.makeText(
                        dialog.requireContext(),
                        R.string.enter_layer_url,
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (wmsLayerName.isBlank()) {
                    Toast.makeText(
                        dialog.requireContext(),
                        R.string.enter_wms_layer_name,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                } else {
                    val layer = dialog.editingLayer
                    // Edit mode keeps the layer's id and z_index and overwrites only the four
                    // editable fields before saving.
                    if (layer != null) {
                        layer.name = name
                        layer.wmsLayerName = wmsLayerName
                        layer.fullPath = url
                        layer.cache = isCached
                        val currentProject = LoadingDialogs.openProject
                        val project = currentProject.value ?: currentProject.requireValue() as ProjectDatabase
                        layer.save(project)
                        Toast.makeText(dialog.requireContext(), R.string.layer_updated, Toast.LENGTH_SHORT).show()
                        dialog.listener?.deleteLayer(layer)
                    } else {
                        // save layer
                        val uuid = UUID.randomUUID().toString()
                        val layerType = LayerType.WMS
                        val currentProject = LoadingDialogs.openProject
                        val project = currentProject.value ?: currentProject.requireValue() as ProjectDatabase
                        // Both tables are checked so the new layer sits above feature and external
                        // layers alike; for example, maxima of 4 and 7 give a new z_index of 8.
                        val featureMax = project.queryInt("SELECT MAX(z_index) FROM feature_layers;")
                        val externalMax = project.queryInt("SELECT MAX(z_index) FROM external_layers;")
                        val newIndex: Int = max(featureMax, externalMax) + 1
                        val newLayer = ExternalLayer(
                            uuid,
                            name,
                            layerType,
                            url,
                            newIndex,
                            wmsLayerName,
                            cache = isCached
                        )
                        val saveProject = currentProject.value ?: currentProject.requireValue() as ProjectDatabase
                        newLayer.save(saveProject)
                        Toast.makeText(dialog.requireContext(), R.string.layer_added, Toast.LENGTH_SHORT).show()
                        dialog.listener?.deleteLayer(newLayer)
                    }
                    // Reached only after a save in either branch; a validation failure leaves the
                    // dialog open.
                    dialog.dismiss()
                }
            }
            else -> {
                // Any other mode closes the dialog without reading or saving the fields.
                dialog.dismiss()
            }
        }
    }
}
