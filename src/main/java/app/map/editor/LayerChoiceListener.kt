/*
 * Handles a tap in a list of layer group names by reopening the controller's layer picker, either
 * filtered to the tapped group or unfiltered for the all-layers entry.
 */
package app.map.editor

import android.content.Context
import android.content.DialogInterface
import app.data.model.FeatureLayer
import np.com.softwel.swmaps.R

class LayerChoiceListener(
    private val layerNames: ArrayList<CharSequence>,
    private val context: Context,
    private val controller: MapEditController,
    private val allLayers: ArrayList<FeatureLayer>,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val selectedLayer = layerNames[which]
        // The all-layers entry is passed on as an empty group name, which showLayerPicker treats
        // as no filter.
        if (selectedLayer==context.getString(R.string.all_layers)) {
            controller.showLayerPicker(context,"", allLayers)
        }
        else {
            controller.showLayerPicker(context,selectedLayer.toString(), allLayers)
        }
    }
}
