/*
 * Handles the tile layer dialog's buttons: option 0 validates the fields and saves, and any other
 * option just closes the dialog. Saving either updates the layer the dialog was opened with or
 * inserts a new XYZ layer.
 */
package app.layers2

import app.callbacks.requireValue
import android.view.View
import android.widget.Toast
import java.util.UUID
import app.callbacks.LoadingDialogs
import app.data.model.ExternalLayer
import app.db.LayerType
import app.db.ProjectDatabase
import np.com.softwel.swmaps.R

class TileLayerSaveListener(
    private val dialog: AddTileLayerDialog,
    private val option: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (option) {
            0 -> save()
            else -> dialog.dismiss()
        }
    }

    private fun save() {
        val d = dialog
        val name = d.binding.txtLayerName.text.toString()
        val url = d.binding.txtURL.text.toString()
        val cacheTiles = d.binding.chkCacheTiles.isChecked
        // A blank name or URL shows a toast and returns before dismissing, so the dialog stays
        // open for correction.
        if (name.isBlank()) {
            Toast.makeText(d.requireContext(), R.string.enter_layer_name, Toast.LENGTH_SHORT)
                .show()
            return
        }
        if (url.isBlank()) {
            Toast.makeText(d.requireContext(), R.string.enter_layer_url, Toast.LENGTH_SHORT).show()
            return
        }
        val layer = d.layer
        // A non-null layer means edit mode, so the existing record is changed in place and saved,
        // keeping its uuid and z-index.
        if (layer != null) {
            layer.name = name
            layer.fullPath = url
            layer.cache = cacheTiles
            val db = LoadingDialogs.openProject.value
                ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase
            layer.save(db)
            Toast.makeText(d.requireContext(), R.string.layer_updated, Toast.LENGTH_SHORT).show()
            // Both the edit and the add path pass the saved layer to deleteLayer on the dialog's
            // listener.
            d.listener?.deleteLayer(layer)
        } else {
            val uuid = UUID.randomUUID().toString()
            val type = LayerType.XYZ
            val db = LoadingDialogs.openProject.value
                ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase
            // New layer goes above every feature and external layer
            val nextZIndex = maxOf(
                db.queryInt("SELECT MAX(z_index) FROM feature_layers;"),
                db.queryInt("SELECT MAX(z_index) FROM external_layers;")
            ) + 1
            val layer = ExternalLayer(
                uuid = uuid,
                name = name,
                sourceType = type,
                fullPath = url,
                zIndex = nextZIndex,
                cache = cacheTiles
            )
            val db2 = LoadingDialogs.openProject.value
                ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase
            layer.save(db2)
            Toast.makeText(d.requireContext(), R.string.layer_added, Toast.LENGTH_SHORT).show()
            d.listener?.deleteLayer(layer)
        }
        // The dialog is dismissed only after a save attempt, never after a failed check.
        d.dismiss()
    }
}
