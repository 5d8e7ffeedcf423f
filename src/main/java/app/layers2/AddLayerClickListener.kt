/*
 * Handles clicks for the add-layer dialog and picks the action by i: 0 opens the style picker, 1
 * validates and saves the new layer, and any other value dismisses the dialog. Saving reads the
 * dialog's name, geometry type, style and drawn flag, writes a FeatureLayer to the current project
 * and notifies the dialog's listener.
 */
package app.layers2

import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast

import app.geo.GeoUtils
import app.context.ProjectHelper
import app.db.ProjectDatabase
import app.data.model.FeatureLayer

import np.com.softwel.swmaps.R

import java.util.UUID

import kotlin.math.max

class AddLayerClickListener(val dialog: AddFeatureLayerDialog, val i: Int) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        if (i == 0) {
            val frag = GeoUtils.createLayerFragment(dialog.selectedGeometryType,
                dialog.layer
            ) { layer ->
                dialog.layer = layer
                dialog.binding.btnLayerSymbol.setImageBitmap(layer.createIconFor(dialog.selectedGeometryType))
            }
            frag.show(dialog.parentFragmentManager, frag.tag)
        } else if (i == 1) {
            val name = dialog.binding.txtLayerName.text.toString()
            val project = GeoUtils.currentProject()
            // A name already in use shows a toast and returns early, so the dialog stays open for
            // another name.
            if (ProjectHelper.hasLayerNamed(project, name)) {
                Toast.makeText(
                    dialog.requireContext(),
                    dialog.getString(R.string.layer_name_exists, name),
                    Toast.LENGTH_SHORT
                )
                    .show()
                return
            }

            // Places the new layer above every feature and external layer: with maxima of 4 and 7,
            // it gets z_index 8.
            val maxIndex = max(
                GeoUtils.currentProject().queryInt(
                    "SELECT MAX(z_index) FROM feature_layers;"
                ),
                GeoUtils.currentProject().queryInt(
                    "SELECT MAX(z_index) FROM external_layers;"
                )
            )

            val layer = FeatureLayer(
                UUID.randomUUID().toString(),
                name,
                dialog.selectedGeometryType,
                dialog.layer.shape,
                dialog.layer.strokeColor,
                dialog.layer.fillColor,
                dialog.layer.strokeWidth,
                "",
                true,
                dialog.drawn,
                maxIndex + 1
            )
            layer.save(GeoUtils.currentProject())
            // The listener hears about the layer only after save has run, and dismissal comes
            // last.
            dialog.listener?.onLayerAdded(layer)
            dialog.dismiss()
        } else {
            dialog.dismiss()
        }
    }
}
