package app.callbacks

import androidx.lifecycle.lifecycleScope
import app.data.model.FeatureLayer
import app.layers2.LayerEventListener
import app.sync.TaskCoroutine
import kotlinx.coroutines.launch
import np.com.softwel.swmaps.MainActivity

/**
 * Takes the layer made in the add-layer dialog that recording offers when the project has no
 * feature layer: the layer is loaded on the map and the record-feature sidebar opens
 * (TaskCoroutine task 1).
 */
class LayerSelectionCallback(private val activity: MainActivity) : LayerEventListener {
    override fun onLayerAdded(layer: FeatureLayer) {
        activity.lifecycleScope.launch { TaskCoroutine(1, activity, layer).run() }
    }
}
