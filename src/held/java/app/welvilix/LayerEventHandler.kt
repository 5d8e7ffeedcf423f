package app.welvilix

import androidx.lifecycle.lifecycleScope
import app.callbacks.StorageDirs
import app.coroutine.launch
import app.data.model.ExternalLayer
import app.data.model.FeatureLayer
import app.io.deleteFile
import app.layers2.LayerEventListener
import java.io.File

class LayerEventHandler(
    private val owner: WelviLixFragment,
    private val mode: Int
) : LayerEventListener {

    /**
     * The list reloads at once. The delete runs on the activity's lifecycle scope and is skipped
     * if the fragment has no activity.
     */
    override fun onLayerSelected(layer: FeatureLayer) {
        owner.layerListAdapter?.loadLayers()
        owner.activity?.lifecycleScope
            ?.launch { layer.deleteLayer(true) }
    }

    fun deleteLayer(layer: ExternalLayer) {
        // Each external layer keeps its data in "<uuid>.db"
        File(StorageDirs.getCacheDir(), "${layer.uuid}.db")
            .deleteFile()
        // The cache file goes first, and the callback passed here does nothing.
        owner.removeLayer(layer) {}
    }
}
