/*
 * Runs one of three background jobs, chosen by kind, and casts its untyped constructor arguments
 * to whatever that job needs. Kind 0 rebuilds every feature layer of the project database as a
 * TrackLayer and swaps it into the provider's layer list under that list's lock. Kind 1 decodes
 * one map tile, clears its pending entry and caches the bitmap. Any other kind adds a feature
 * through the layer manager.
 */
package app.feature

import android.util.Log
import app.context.ProjectHelper
import app.db.ProjectDatabase
import app.data.model.TrackPoint
import app.map.overlay.TrackLayer
import app.map3.TileLayerRenderer
import app.map4.OverlayListener
import kotlinx.coroutines.CoroutineScope
import np.com.softwel.swmaps.drawingview.DrawingView
import java.util.HashMap

/**
 * db, layer and target mean different things for each kind, so a wrong combination throws
 * ClassCastException only when invoked.
 */
class FeatureLoadLambda(
    private val db: Any,
    private val layer: Any?,
    private val target: Any,
    private val kind: Int) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> {
                val projectDatabase = db as ProjectDatabase

                for (featureLayer in ProjectHelper.getFeatureLayers(projectDatabase)) {
                    Log.e("FEATURE", "Loading Feature Layer: " + featureLayer.name)
                    val trackLayer =
                        TrackLayer(featureLayer)
                    // Every TrackLayer in the loop is rebuilt from the same shared map of point
                    // lists.
                    @Suppress("UNCHECKED_CAST")
                    trackLayer.rebuildFeatures(layer as HashMap<String, ArrayList<TrackPoint>>)

                    val layerTileProvider = target as LayerTileProvider
                    // PointsRefreshLambda takes the same lock while iterating, so it never sees
                    // the list between the remove and the add.
                    synchronized(layerTileProvider.layers) {
                        // Drop any earlier copy of this feature layer before adding the new one
                        layerTileProvider.layers.removeAll(KeyFilter(featureLayer, 1))
                        layerTileProvider.layers.add(trackLayer)
                    }
                }
            }
            1 -> {
                val tileRenderer = db as TileLayerRenderer
                val tileSource = tileRenderer.layer
                val tile = layer as MapTile
                val bitmap =
                    tileSource.getMapTile(tile.tileX, tile.tileY, tile.zoomLevel).decodeBitmap()
                // The pending key is cleared even when decoding returns null, so a failed tile is
                // not left marked pending.
                tileRenderer.pendingTiles.remove(tile.key())
                if (bitmap != null) {
                    // A redraw is flagged only when a bitmap was actually cached.
                    tileRenderer.tileCache.put(tile.key(), bitmap)
                    (target as DrawingView).redrawPending = true
                }
            }
            else -> {
                val overlayListener = db as OverlayListener
                val layerTileProvider = overlayListener.mapViewModel
                    .layerManager
                    .layers
                // In this branch, layer and target are both expected to be strings.
                layerTileProvider.addFeature(layer as String, target as String)
            }
        }
    }
}
