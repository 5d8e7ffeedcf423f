package app.welvilix

import androidx.lifecycle.lifecycleScope
import app.callbacks.StorageDirs
import app.data.model.ExternalLayer
import app.data.model.FeatureLayer
import app.io.deleteFile
import app.layers2.LayerEventListener
import java.io.File

class LayerEventHandler(
    val owner: LayersSidebarFragment,
    val mode: Int
) : LayerEventListener {

    /**
     * The list reloads at once, then the new layer is drawn on the map.
     */
    override fun onLayerAdded(layer: FeatureLayer) {
        owner.layerListAdapter?.loadLayers()
        owner.viewModel.layerManager.addListener(layer)
    }

    fun deleteLayer(layer: ExternalLayer) {
        // Each external layer keeps its data in "<uuid>.db"
        deleteFile(File(StorageDirs.cacheDir, "${layer.uuid}.db"))
        // The cache file goes first, and the callback passed here does nothing.
        owner.removeLayer(layer) {}
    }
}
