/*
 * Every change ends in a redraw: refresh redraws at once, while the reload, remove and add paths
 * set redrawPending for the view's frame loop. Project data comes from LoadingDialogs.openProject;
 * without an open project, refresh skips the project steps and addListener returns. Loading is
 * suspendable and switches to IO or Main depending on the layer type.
 */
package app.map4

import androidx.lifecycle.viewModelScope
import app.callbacks.LoadingDialogs
import app.context.ProjectHelper
import app.data.model.ExternalLayer
import app.data.model.FeatureLayer
import app.db.LayerType
import app.db.ProjectDatabase
import app.feature.GeoPackageLoadJob
import app.feature.KeyFilter
import app.feature.LayerLoadAction
import app.feature.LayerTileProvider
import app.geo.GeoUtils
import app.icons.StyleIconRenderer
import app.kml.KmlLayerEntry
import app.map.MultiRoleHandler
import app.map.overlay.TrackLayer
import app.net.call.FeatureBinding
import app.ntrip.SourceLoader
import app.overlay.GeomOverlay
import app.project.db.MapTileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The map's layers in three holders: [layers] draws the feature layers, the external vector
 * layers (Shapefile, GeoPackage, GeoJSON), the tracks and the photos into tiles; [source]
 * (MultiRoleHandler kind 7) keeps the raster tile layers (MBTiles, WMS, XYZ) in its store; [helper]
 * (FeatureBinding kind 10) keeps the KML layers in secondary and the files that failed in tertiary.
 */
class LayerManager(val owner: MapViewModel) {
    val layers = LayerTileProvider(owner)
    val source = MultiRoleHandler(owner)
    val helper = FeatureBinding(owner)

    @Suppress("UNCHECKED_CAST")
    private val rasters: ArrayList<MapTileProvider>
        get() = source.store as ArrayList<MapTileProvider>

    @Suppress("UNCHECKED_CAST")
    private val kmlLayers: ArrayList<KmlLayerEntry>
        get() = helper.secondary as ArrayList<KmlLayerEntry>

    /** Applies the z-order and visibility stored in the project to every loaded layer. */
    fun refresh() {
        layers.refresh()
        val db = LoadingDialogs.openProject.value
        if (db != null) {
            source.reloadLayerFeatures()
            for (external in ProjectHelper.getExternalLayers(db)) {
                // Only external layers that have a loaded KML entry are handled here; the rest are
                // skipped.
                val entry = kmlLayers.firstOrNull { it.layerId == external.uuid } ?: continue
                if (external.active) {
                    // An active layer is added only when it is not on the map yet and a GoogleMap
                    // exists, so refreshing twice never adds it twice.
                    if (!entry.layer.isLayerOnMap && owner.googleMap != null) entry.layer.addLayerToMap()
                } else {
                    entry.layer.removeLayerFromMap()
                }
            }
        }
        owner.getDrawingView()?.redraw()
    }

    /** Reads a layer's features again after they were edited, and redraws it. */
    fun reloadLayer(layerId: String) {
        // Track layers reread their features and geometry overlays refresh. Any other overlay, or
        // none, is only notified and redrawn.
        when (val overlay = layers.findLayer(layerId)) {
            is TrackLayer -> overlay.reloadLayer()
            is GeomOverlay -> overlay.refresh()
        }
        layers.notifyLayersChanged()
        owner.getDrawingView()?.redrawPending = true
    }

    /** Reads a layer's record, style and features again, and redraws it. */
    fun refreshLayer(layerId: String) {
        val overlay = layers.findLayer(layerId)
        // Unlike reloadLayer, this also rebuilds the style renderer from the layer record, so
        // style edits show.
        if (overlay is TrackLayer) {
            overlay.reloadLayer()
            overlay.styles = StyleIconRenderer(overlay.layer)
        }
        if (overlay is GeomOverlay) overlay.refresh()
        layers.notifyLayersChanged()
        owner.getDrawingView()?.redrawPending = true
    }

    /** Takes the layer with this uuid off the map, whatever holder it is in. */
    fun removeLayer(layerId: String) {
        // The same lock guards addListener's changes to this list.
        synchronized(layers.layers) {
            layers.layers.removeAll { it.name == layerId }
        }
        // filter takes a copy, so removing from rasters inside the loop is allowed. Each raster
        // leaves the map and is closed first.
        for (raster in rasters.filter { it.layerId == layerId }) {
            raster.removeOverlay()
            raster.close()
            rasters.remove(raster)
        }
        for (kml in kmlLayers.filter { it.layerId == layerId }) {
            // A KML layer that fails to leave the map is logged but still dropped from the list.
            try {
                kml.layer.removeLayerFromMap()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            kmlLayers.remove(kml)
        }
        layers.notifyLayersChanged()
        owner.getDrawingView()?.redrawPending = true
    }

    /** Draws a feature layer that was just added to the project. */
    fun addListener(layer: FeatureLayer) {
        val db = LoadingDialogs.openProject.value ?: return
        val overlay = TrackLayer(layer)
        overlay.rebuildFeatures(GeoUtils.groupPointsByLayer(db))
        synchronized(layers.layers) {
            // Any entry that KeyFilter kind 0 matches for this layer is removed before the new
            // overlay goes in, both under one lock.
            layers.layers.removeAll(KeyFilter(layer, 0))
            layers.layers.add(overlay)
        }
        layers.refresh()
        owner.getDrawingView()?.redrawPending = true
    }

    /**
     * Loads an external layer, replacing any copy already loaded: vector sources are read on the
     * IO dispatcher into [layers], KML and tile layers are added on the main thread.
     */
    suspend fun loadLayer(layer: ExternalLayer) {
        val type = layer.sourceType
        if (type.isFeatureSource()) {
            // The old copy is removed before reading, so a reload does not leave two.
            removeLayer(layer.uuid)
            withContext(Dispatchers.IO) {
                when (type) {
                    LayerType.Shapefile -> SourceLoader().loadLayer(layer, layers)
                    // run receives the IO coroutine scope. GeoPackageLoadJob kind 1 reads
                    // GeoPackages, and kind 0 reads every other feature source.
                    LayerType.GeoPackage -> GeoPackageLoadJob(1, layer, layers).run(this)
                    else -> GeoPackageLoadJob(0, layer, layers).run(this)
                }
            }
            return
        }
        withContext(Dispatchers.Main) {
            // KML gets LayerLoadAction kind 0, and every other non-feature type gets kind 1.
            LayerLoadAction(this@LayerManager, layer, if (type == LayerType.KML) 0 else 1).run()
        }
    }

    /** Loads every external layer of the project. */
    suspend fun processLayers(db: ProjectDatabase) {
        // Each load is awaited before the next starts, so layers load one at a time in the order
        // returned.
        for (layer in ProjectHelper.getExternalLayers(db)) {
            loadLayer(layer)
        }
    }

    /** Drops every cached tile, so all layers are drawn again (the map's refresh button). */
    fun clearCache() {
        // Returns at once. The reload runs later in the view model's scope and is cancelled with
        // it.
        owner.viewModelScope.launch { owner.reloadTiles() }
    }

    /** Removes the recorded track's live line from the map. */
    fun clearPolyline() {
        layers.mapRenderer.polyline?.remove()
        // Clearing the reference makes a second call a no-op.
        layers.mapRenderer.polyline = null
    }
}
