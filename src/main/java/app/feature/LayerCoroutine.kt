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
import app.project.db.MapTileProvider
import app.kml.KmlLayerEntry
import app.geo.GeoUtils
import kotlinx.coroutines.CoroutineScope

/**
 * Layers are searched under the list's own lock, the same one tile rendering takes, so a tile is
 * never drawn from a half-changed list. Only the first match is refreshed. Track layers match on
 * uuid, geometry overlays on the uuid of their external layer.
 */
suspend fun unloadLayerAndRefresh(map: LayerTileProvider, layerId: String) {
    synchronized(map.layers) {
        for (overlay in map.layers) {
            when (overlay) {
                is TrackLayer -> if (overlay.layer.uuid == layerId) {
                    overlay.reload()
                    break
                }

                is GeomOverlay -> if (overlay.layer.uuid == layerId) {
                    overlay.refresh()
                    break
                }
            }
        }
    }
    // Runs on the main thread only after the lock above is released.
    withContext(Dispatchers.Main) { map.notifyLayersChanged() }
}

suspend fun setupWmsTransforms(se: WmsTileLayer) {
    Log.e("WMS", "Setting up transforms!")
    // WmsTileLayer reads the capabilities, picks its layer and sets the projection and the
    // WGS84 transform itself; it clears its loading flag on both the success and the failure path.
    se.loadCapabilities()
}

suspend fun showLayerPicker(fragment: AddWmsLayerDialog, url: String) {
    LoadingDialogs.showLoading(9)
    val list = WmsCapabilities.fetchCapabilities(url)
    LoadingDialogs.hideLoading(9)
    if (list != null) {
        val builder = MaterialAlertDialogBuilder(fragment.requireContext())
        builder.setTitle(R.string.select_layer) //title
        val names: ArrayList<String> = ArrayList()
        for (layer in list) names.add(layer.LayerTitle)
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
    synchronized(viewModel.layerManager.layers.layers) { viewModel.layerManager.layers.layers.clear() }
    @Suppress("UNCHECKED_CAST")
    val sources = viewModel.layerManager.source.store as ArrayList<MapTileProvider>
    // Sources are disposed before the list is emptied, so none is dropped while still open.
    for (s in sources) { s.removeOverlay(); s.close() }
    sources.clear()
    @Suppress("UNCHECKED_CAST")
    val layers = viewModel.layerManager.helper.secondary as ArrayList<KmlLayerEntry>
    for (layer in layers)
        // A failed removal is only logged, so the remaining layers are still removed.
        try {
            layer.layer.removeLayerFromMap()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    layers.clear()

    if (project != null) {
        withContext(Dispatchers.IO, LoadExternalLayersTask(project, viewModel.layerManager))
    }
    // Runs whether or not a project was given.
    LoadingDialogs.hideLoading(3)

    // The cache is cleared on the main looper 200 ms later, after this function has returned.
    Handler(Looper.getMainLooper()).postDelayed({ viewModel.layerManager.clearCache() }, 200)
}

suspend fun deleteAllFeaturesInLayer(fragment: FeatureListSidebarFragment, layerUuid:String) {
    LoadingDialogs.showLoading(6)
    // The delete finishes on IO before the list is redrawn and the toast is shown.
    withContext(Dispatchers.IO) { TaskCoroutine(6, layerUuid, fragment).run() }

    fragment.updateFeatureList()

    Toast.makeText(fragment.requireContext(), fragment.getString(R.string.all_features_deleted_from_layer), Toast.LENGTH_SHORT).show()
    LoadingDialogs.hideLoading(6)
}

/**
 * Coroutine bodies started by the map and the WMS dialog. Built with the view model and project,
 * it reloads every layer of the project: the external layers, then the feature layers, tracks and
 * photos. Built with a URL and the WMS dialog, it fetches the server's layers for the picker.
 */
class LayerCoroutine private constructor(
    private val viewModel: MapViewModel?,
    private val project: ProjectDatabase?,
    private val url: String,
    private val dialog: AddWmsLayerDialog?
) : suspend (CoroutineScope) -> Unit {

    constructor(viewModel: MapViewModel, project: ProjectDatabase?) : this(viewModel, project, "", null)

    constructor(url: String, dialog: AddWmsLayerDialog) : this(null, null, url, dialog)

    override suspend fun invoke(scope: CoroutineScope) {
        if (dialog != null) {
            showLayerPicker(dialog, url)
            return
        }
        val viewModel = viewModel ?: return
        loadExternalLayers(viewModel, project)
        val db = project ?: return
        val tiles = viewModel.layerManager.layers
        withContext(Dispatchers.IO) {
            val points = GeoUtils.groupPointsByLayer(db)
            FeatureLoadLambda(db, points, tiles, 0).invoke(this)
            tiles.mapRenderer.loadTracks(db, points)
            tiles.grid.loadPhotos(db, points)
        }
        tiles.refresh()
    }
}

/**
 * Loads each external layer of the project into the map's layer holders.
 */
class LoadExternalLayersTask(
    private val project: ProjectDatabase,
    private val layerManager: app.map4.LayerManager
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        layerManager.processLayers(project)
    }
}
