package app.feature

import app.callbacks.requireValue
import android.graphics.Bitmap
import android.graphics.Canvas
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileProvider
import app.geo.GeoUtils
import app.db.ProjectDatabase
import app.overlay.GeomOverlay
import java.io.ByteArrayOutputStream
import app.map4.MapViewModel
import np.com.softwel.swmaps.MainActivity
import app.context.ProjectHelper
import app.map3.TileLayerRenderer
import app.callbacks.Prefs
import app.callbacks.LoadingDialogs
import app.map.overlay.FeatureOverlay
import app.map.overlay.PhotoLayer
import app.map.overlay.TrackLayer
import app.map.overlay.TrackOverlay

/**
 * Draws every overlay into one bitmap per map tile. `layers` is also the lock for any code that
 * walks or changes it.
 */
class LayerTileProvider(map: MapViewModel) : TileProvider, TileSource {

    val map: MapViewModel
    val layers: ArrayList<DrawableOverlay> = ArrayList()
    var overlay: TileOverlay? = null
    val mapRenderer: TrackOverlay
    val grid: PhotoLayer = PhotoLayer()

    // Retrieve a specific layer by its ID, if it exists among the managed layers.
    fun findLayer(layerId: String): DrawableOverlay? {
        synchronized(layers) {
            for (layer in layers) {
                when (layer) {
                    is GeomOverlay -> if (layer.layer.uuid == layerId) {
                        return layer
                    }

                    is TrackLayer -> if (layer.layer.uuid == layerId) {
                        return layer
                    }
                }
            }
        }
        return null
    }

    // Render a single map tile by drawing all layers onto a Canvas bitmap, then returning it as a PNG tile.
    override fun getMapTile(x: Int, y: Int, z: Int): MapTile {
        val tile=MapTile(x, y, z)
        try {
            val tileSize=getTileSize()
            val tileBitmap=Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888)
            val tileCanvas=Canvas(tileBitmap)
            synchronized(layers) {
                for (layer in layers) {
                    layer.draw(tileCanvas, tile)
                }
            }

            mapRenderer.draw(tileCanvas, tile)
            grid.draw(tileCanvas, tile)

            val b = ByteArrayOutputStream()
            // PNG is lossless, so the quality value 0 has no effect.
            tileBitmap.compress(Bitmap.CompressFormat.PNG, 0, b)
            tile.data = b.toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return tile
    }

    // Signal that layers need re-drawing, sorting them by z-index first to control rendering order.
    fun notifyLayersChanged() {
        synchronized(layers) {
            // Sorting by ascending z-index makes the highest z-index draw last, on top.
            if (layers.size > 1)
                layers.sortWith(Comparator { arg0, arg1 ->
                    val z1=arg0.getZIndex()
                    val z2=arg1.getZIndex()
                    z1.compareTo(z2)
                })
            (tileCache.value as TileLayerRenderer).tileCache.evictAll()
            val activity = map.activityRef.get() as MainActivity? ?: return
            activity.runOnUiThread { overlay?.clearTileCache() }
        }
    }

    // Refresh layer states from the database and re-sort by z-index, then notify observers.
    fun refresh() {
        synchronized(layers) {
            // Monitors are reentrant, so findLayer and notifyLayersChanged can take this lock
            // again while it is held.
            updateLayerStates()
            if (layers.size > 1)
                layers.sortWith { arg0, arg1 ->
                    val z1=arg0.getZIndex()
                    val z2=arg1.getZIndex()
                    z1.compareTo(z2)
                }
        }
        notifyLayersChanged()
    }

    // Sync layer z-index and visibility with the layer records of the current project.
    fun updateLayerStates() {
        try {
            val db= LoadingDialogs.openProject.value?:run {
                GeoUtils.openLastProject()
                // If initProject leaves no project, `!!` throws, and the catch below logs it.
                LoadingDialogs.openProject.value!!
            }
            val vector=ProjectHelper.getFeatureLayers(db)
            val list=ProjectHelper.getExternalLayers(db)
            for (layer in vector) {
                val l=findLayer(layer.uuid)?:continue
                // The z-index is taken from the record's z_index, so drawing order follows the
                // layer list. Records with no loaded overlay are skipped.
                l.setZIndex(layer.zIndex)
                l.setVisible(layer.active)
            }
            for (layer in list) {
                val l=findLayer(layer.uuid)?:continue
                l.setZIndex(layer.zIndex)
                l.setVisible(layer.active)
            }
            if (layers.size > 1)
                layers.sortWith { arg0, arg1 ->
                    val z1=arg0.getZIndex()
                    val z2=arg1.getZIndex()
                    z1.compareTo(z2)
                }
            notifyLayersChanged()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Reload a feature of a track layer: drop any copy with the same id, re-read it from the project and add it again.
    fun addFeature(layerUuid: String, featureId: String) {
        val track = findLayer(layerUuid) as? TrackLayer ?: return
        val features = track.features
        // The old copy is removed first, so re-adding cannot duplicate the feature. If the read
        // returns null, the feature stays removed.
        features.removeAll { it.fid == featureId }

        GeoUtils.loadFeature(
            LoadingDialogs.openProject.value
                ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase, featureId
        )?.let { dbf ->
            val n = FeatureOverlay(track, dbf)
            n.setLabelField(track.layer.labelFieldId)
            features.add(n)
            track.updateBounds()
        }
        notifyLayersChanged()
    }

    // Return the maximum zoom level supported by this layer's tile source.
    override fun getMaxZoomLevel()=30

    // Return the tile image for the given (x, y, z) coordinates, used by the map framework.
    override fun getTile(x: Int, y: Int, z: Int) = getMapTile(x, y, z).toTile()

    // Confirm this provider returns fully opaque (non-transparent) tiles.
    override fun isOpaque() = true

    // Return the tile size.
    override fun getTileSize()= Prefs.getTileSize()

    /**
     * Built lazily on first use, once `map` has been set in init.
     */
    val tileCache = lazy{ TileLayerRenderer(map,this)}
    init {
        this.map = map
        mapRenderer = TrackOverlay(map)
    }
}
