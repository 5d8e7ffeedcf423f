package app.feature

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.db.ProjectDatabase
import app.layers2.AddWmsLayerDialog
import app.overlay.GeomOverlay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.map4.MapViewModel
import mil.nga.proj.ProjectionFactory
import np.com.softwel.swmaps.R
import app.callbacks.LoadingDialogs
import app.quadevan.FeatureListSidebarFragment
import app.sync.TaskCoroutine
import app.map.overlay.TrackLayer
import app.project.db.WmsCapabilities
import app.project.db.WmsTileLayer

/**
 * Layers are searched under the list's own lock, the same one tile rendering takes, so a tile is
 * never drawn from a half-changed list. Only the first match is refreshed. Track layers match on
 * uuid, geometry overlays on id.
 */
suspend fun unloadLayerAndRefresh(map: LayerTileProvider, layerId: String) {
    synchronized(map.layers) {
        for (overlay in map.layers) {
            when (overlay) {
                is TrackLayer -> if (overlay.layer.uuid == layerId) {
                    overlay.reload()
                    break
                }

                is GeomOverlay -> if (overlay.layer.id == layerId) {
                    overlay.refresh()
                    break
                }
            }
        }
    }
    // Runs on the main thread only after the lock above is released.
    withContext(Dispatchers.Main, LayerTileProviderMainTask(map))
}

suspend fun setupWmsTransforms(se: WmsTileLayer) {
    val info = se.layerInfo

    Log.e("WMS", "Setting up transforms!")

    val layers = WmsCapabilities.fetchCapabilities(info.url)
    se.selectedLayer = layers?.firstOrNull { it.name == info.layerName }
    if (se.selectedLayer != null) {
        val wgs84 = ProjectionFactory.getProjection(4326L)
        // A missing SRID or an SRID of 0 falls back to 4326, so findSrid() returning 0 gives
        // "EPSG:4326".
        val srid = se.selectedLayer?.findSrid() ?: 4326
        val code = if (srid != 0) srid else 4326
        se.projection = ProjectionFactory.getProjection("EPSG:$code")
        // Points are converted from WGS84 into the layer's own projection.
        se.transformation = wgs84.getTransformation(se.projection)
        Log.e("WMS", "Setting up transforms OK")
    }else{
        Log.e("WMS", "Setting up transforms FAIL")
    }
    // Cleared on both the success and the failure path, so the layer stops waiting either way.
    se.loading=false
}

suspend fun showLayerPicker(fragment: AddWmsLayerDialog, url: String) {
    LoadingDialogs.showLoading(9)
    val list = WmsCapabilities.fetchCapabilities(url)
    LoadingDialogs.hideLoading(9)
    if (list != null) {
        val builder = MaterialAlertDialogBuilder(fragment.requireContext())
        builder.setTitle(R.string.select_layer) //title
        val names: ArrayList<String> = ArrayList()
        for (layer in list) names.add(layer.title)
        // The names were added in list order, so `which` is also the index into `list`.
        builder.setItems(names.toTypedArray<String>()) { dialog, which ->
            fragment.selectLayer(which, list)
        }
        builder.setNegativeButton(R.string.cancel) { dialog, which -> }
        val alertDialog = builder.create()
        // The dialog closes only when an item or the cancel button is picked.
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
        Toast.makeText(
            fragment.context,
            fragment.resources.getQuantityString(R.plurals.n_layers_found, list.size, list.size),
            Toast.LENGTH_SHORT
        ).show()
    }
}

suspend fun loadExternalLayers(viewModel: MapViewModel, project: ProjectDatabase?) {
    Log.e("DLG", "Load External Layers")
    viewModel.layerManager.owner.layers.clear()
    val sources = viewModel.layerManager.source.layers
    // Sources are disposed before the list is emptied, so none is dropped while still open.
    for (s in sources) s.dispose()
    sources.clear()
    val layers = viewModel.layerManager.helper.layers
    for (layer in layers)
        // A failed removal is only logged, so the remaining layers are still removed.
        try {
            layer.layer.removeLayerFromMap()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    layers.clear()
    viewModel.layerManager.helper.viewModel.reloadKmlLayers()

    if (project != null) {
        withContext(Dispatchers.IO, LoadExternalLayersTask(project, viewModel.layerManager))
    }
    // Runs whether or not a project was given.
    LoadingDialogs.hideLoading(3)

    // The cache is cleared on the main looper 200 ms later, after this function has returned.
    Handler(Looper.getMainLooper()).postDelayed({ viewModel.clearCache() }, 200)
}

// Coroutine bodies that forward flow collection and emission.
suspend fun collectSource(owner: q.u_2, source: s.e) = source.b(owner)
suspend fun collectSource(source: s.f, collector: r.h_2) = (source as s.g_2).e.collect(collector)
suspend fun collectSource(source: r.g_2, collector: s.u_2) = source.collect(collector)
suspend fun collectSource(collector: r.h_2, value: Any?) = collector.emit(value)

suspend fun deleteAllFeaturesInLayer(fragment: FeatureListSidebarFragment, layerUuid:String) {
    LoadingDialogs.showLoading(6)
    // The delete finishes on IO before the list is redrawn and the toast is shown.
    withContext(Dispatchers.IO, TaskCoroutine(layerUuid, fragment))

    fragment.updateFeatureList()

    Toast.makeText(fragment.requireContext(), fragment.getString(R.string.all_features_deleted_from_layer), Toast.LENGTH_SHORT).show()
    LoadingDialogs.hideLoading(6)
}
