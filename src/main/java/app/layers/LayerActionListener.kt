/*
 * Turns a tap on one of a layer row's buttons into an action on that layer: reordering, editing,
 * deleting, styling, zooming to its extent, or showing its load errors. Each listener holds its
 * adapter, one layer and an action code, and onClick dispatches on the code to one private
 * handler. Every handler first reads the adapter's changeListener and does nothing when it is
 * null. Through that sidebar fragment the handlers reach the view model's layer manager, the
 * fragment manager that shows dialogs, and refreshLayerList. Project rows change only on delete,
 * through the open project database, after which the loaded layer is removed and the list redrawn.
 */
package app.layers

import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.View
import app.attributes.GeoPackageLayerFragment
import app.attributes.LayerSettingsFragment
import app.layers2.AddTileLayerDialog
import app.layers2.AddWmsLayerDialog
import app.layers3.LayerRef
import app.welvilix.LayerEventHandler
import app.overlay.GeomOverlay
import app.feature.LayerTileProvider
import app.feature.MapTile
import app.geo.GeoUtils
import app.geo2.GeoBounds
import app.map.MultiRoleHandler
import app.project.db.MbtilesTileProvider
import app.db.LayerType
import app.icons.StyleIconRenderer
import app.net.call.FeatureBinding
import app.dialogs.ConfirmDialogFragment
import app.context.ProjectHelper
import app.callbacks.LoadingDialogs
import app.callbacks.StorageDirs
import app.io.deleteFile
import java.io.File
import app.map4.ExtAttributeField
import app.welvilix.LayersSidebarFragment
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R

/**
 * Handles click actions for layer items.
 */
class LayerActionListener(
    val owner: LayerListAdapter,
    val layer: LayerRef,
    val action: Int
) : View.OnClickListener {
    
    /**
     * Any code other than the six companion constants falls to onError, which only shows something
     * when the layer has recorded items.
     */
    override fun onClick(view: View) {
        when (action) {
            ACTION_MOVE_UP -> onMoveUp(layer)
            ACTION_MOVE_DOWN -> onMoveDown(layer)
            ACTION_EDIT -> onEdit(layer)
            ACTION_DELETE -> onDelete(layer)
            ACTION_FEATURE_STYLE -> onFeatureStyle(layer)
            ACTION_ZOOM_TO -> onZoomTo(layer)
            else -> onError(layer)
        }
    }
    
    /**
     * Moves the layer up by swapping z-indices with the row above in the visible list, not by
     * moving the entry; refreshLayerList then redraws the rows and reorderLayers reapplies the
     * order on the map. Example: a layer at index 2 with zIndex 5 under a row with zIndex 7 ends
     * with 7, and that row with 5. The first row is left as is.
     */
    private fun onMoveUp(layer: LayerRef) {
        val listener = owner.changeListener
        if (listener != null) {
            val list = listener.layerListAdapter!!.visibleItems
            val index = list.indexOf(layer)
            if (index != 0) {
                val upper = list.get(index - 1)
                val u = upper.zIndex
                upper.zIndex = layer.zIndex
                list.get(index).zIndex = u
                listener.refreshLayerList()
                reorderLayers(listener)
            }
        }
    }
    
    /**
     * Mirror of onMoveUp against the row below; the last row, at index size - 1, is left as is.
     */
    private fun onMoveDown(layer: LayerRef) {
        val listener = owner.changeListener
        if (listener != null) {
            val list = listener.layerListAdapter!!.visibleItems
            val index = list.indexOf(layer)
            if (index != list.size - 1) {
                val lower = list.get(index + 1)
                val u = lower.zIndex
                lower.zIndex = layer.zIndex
                list.get(index).zIndex = u
                listener.refreshLayerList()
                reorderLayers(listener)
            }
        }
    }
    
    /**
     * Builds a GeoBounds for the layer and zooms the map to it. Internal and feature-source
     * external layers take it from getStyle on the layer found in the layer manager, and MBTiles
     * layers from the tile range stored at their maximum zoom. A layer that cannot be found
     * returns silently, and other source types leave bound null, so nothing happens.
     */
    private fun onZoomTo(layer: LayerRef) {
        val listener = owner.changeListener
        if (listener != null) {
            var bound: GeoBounds? = null
            
            if (!layer.external) {
                val fmap = listener.viewModel.layerManager.layers as LayerTileProvider
                val userLayer = fmap.findLayer(layer.layerId) ?: return
                bound = userLayer.getStyle()
            } else {
                val external = layer.externalLayer ?: return
                val sourceType = external.sourceType
                
                when {
                    sourceType.isFeatureSource() -> {
                        val tpmap = listener.viewModel.layerManager.layers as LayerTileProvider
                        val tileLayer = tpmap.findLayer(layer.layerId) ?: return
                        bound = tileLayer.getStyle()
                    }
                    sourceType == LayerType.Mbtiles -> {
                        val tmap = listener.viewModel.layerManager.source as MultiRoleHandler
                        val mTp = tmap.findLayer(layer.layerId) ?: return
                        if (mTp is MbtilesTileProvider) {
                            val database: SQLiteDatabase? = mTp.database
                            if (database != null) {
                                // Only tiles at maxZoom are scanned, and the row and column minima
                                // and maxima give the two corner tiles.
                                val query = "SELECT MIN(tile_row),MIN(tile_column),MAX(tile_row),MAX(tile_column) FROM tiles WHERE zoom_level= ?"
                                val cursor = database.rawQuery(query, arrayOf(mTp.maxZoom.toString()))
                                if (cursor.moveToFirst()) {
                                    val t0 = cursor.getInt(0)
                                    val t1 = cursor.getInt(1)
                                    val t2 = cursor.getInt(2)
                                    val t3 = cursor.getInt(3)
                                    // MBTiles rows are TMS-ordered; flip them to XYZ
                                    val d0 = (1 shl mTp.maxZoom)
                                    // Example at maxZoom 3, so d0 is 8: rows 2..5 and columns 1..4
                                    // give a top-left tile at x 1, y 8-5-1 = 2 and a bottom-right
                                    // tile at x 4, y 8-2-1 = 5, so the largest stored row becomes
                                    // the smallest y.
                                    val lt = MapTile(t1, d0 - t2 - 1, mTp.maxZoom)
                                    val br = MapTile(t3, d0 - t0 - 1, mTp.maxZoom)
                                    val b = lt.bounds
                                    // The top-left tile seeds the box and extend adds the
                                    // bottom-right tile, so every tile between them is covered.
                                    bound = GeoBounds(b.minX, b.minY, b.maxX, b.maxY)
                                    bound.extend(br.bounds)
                                }
                                cursor.close()
                            }
                        }
                    }
                }
            }
            
            // An invalid box is skipped; inflate grows it before zooming, and the cast requires
            // the sidebar to be hosted by MainActivity.
            if (bound != null && bound.isValid()) {
                bound.inflate()
                listener.viewModel.zoomToBounds(bound, (listener.requireActivity() as MainActivity).binding.mapFragment, 1.0)
            }
        }
    }
    
    /**
     * Opens the style dialog for an internal feature layer; the !! throws if featureLayer is null.
     */
    private fun onFeatureStyle(layer: LayerRef) {
        val listener = owner.changeListener
        if (listener != null) {
            val ll = layer.featureLayer!!
            val fragment = GeoUtils.createLayerFragment(
                ll.geometryType,
                StyleIconRenderer(ll),
                FeatureBinding(ll, listener, layer, 1)
            )
            fragment.show(listener.parentFragmentManager, fragment.tag)
        }
    }
    
    /**
     * Asks for confirmation first; rows are deleted only from the positive callback, so answering
     * no or dismissing leaves the layer intact.
     */
    private fun onDelete(layer: LayerRef) {
        val listener = owner.changeListener
        if (listener != null) {
            val context = listener.requireContext()
            val fragment = ConfirmDialogFragment()
            val negative = context.getString(R.string.no)
            val title = context.getString(R.string.delete_layer)
            val str = context.getString(R.string.delete_layer_msg)
            val positive = context.getString(R.string.yes)
            with(ConfirmDialogFragment) { fragment.newInstance(title, str, positive, negative, true) }
            fragment.onPositive = { deleteLayer(listener, layer) }
            fragment.show(listener.parentFragmentManager, fragment.tag)
        }
    }
    
    /**
     * External layers branch on the source type's enum ordinal, so reordering that enum changes
     * which editor opens; internal layers open LayerSettingsFragment keyed by the feature layer's
     * uuid.
     */
    private fun onEdit(layer: LayerRef) {
        val listener = owner.changeListener
        if (listener != null) {
            if (layer.external) {
                val external = layer.externalLayer!!
                val layerId = external.uuid
                when (external.sourceType.ordinal) {
                    // Edits the style of the overlay's first table only, and an overlay with no
                    // tables opens nothing; the cast throws if the found layer is not a
                    // GeomOverlay.
                    2 -> {
                        val fmap = listener.viewModel.layerManager.layers as LayerTileProvider
                        val userLayer = fmap.findLayer(layerId) ?: return
                        val geoLayer = userLayer as GeomOverlay
                        if (geoLayer.tables.isNotEmpty()) {
                            val table = geoLayer.tables.first()
                            val fragment = ProjectHelper.createLayerStyleFragment(layerId, "", table.geomType, table.styleBuffer.primary as ArrayList<ExtAttributeField>)
                            fragment.show(listener.parentFragmentManager, fragment.tag)
                        }
                    }
                    5 -> {
                        val id = layer.layerId
                        // The existing layer's id goes into the arguments under layerId, so the
                        // dialog opens for that layer.
                        val fragment = AddWmsLayerDialog()
                        val bundle = Bundle()
                        bundle.putString("layerId", id)
                        fragment.setArguments(bundle)
                        fragment.listener = LayerEventHandler(listener, 8)
                        fragment.show(listener.parentFragmentManager, fragment.tag)
                    }
                    6 -> {
                        val id = layer.layerId
                        val fragment = AddTileLayerDialog()
                        val bundle = Bundle()
                        bundle.putString("layerId", id)
                        fragment.arguments = bundle
                        fragment.listener = LayerEventHandler(listener, 9)
                        fragment.show(listener.parentFragmentManager, fragment.tag)
                    }
                    3 -> {
                        val fmap = listener.viewModel.layerManager.layers as LayerTileProvider
                        val userLayer = fmap.findLayer(layerId) ?: return
                        val geoLayer = userLayer as GeomOverlay
                        val fragment = GeoPackageLayerFragment()
                        fragment.layer = geoLayer
                        fragment.show(listener.parentFragmentManager, fragment.tag)
                    }
                    else -> {}
                }
            } else {
                val ll = layer.featureLayer!!
                val fragment = LayerSettingsFragment()
                val bundle = Bundle()
                bundle.putString("layerId", ll.uuid)
                fragment.arguments = bundle
                // A rename in the settings sheet is shown in the layer list.
                fragment.callback = { listener.refreshLayerList() }
                fragment.show(listener.parentFragmentManager, fragment.tag)
            }
        }
    }
    
    /**
     * Lists the loaded layer's items one per line, joined with CRLF, in a dialog with only a
     * positive button; a missing layer or empty list shows nothing.
     */
    private fun onError(layer: LayerRef) {
        val listener = owner.changeListener
        if (listener != null) {
            val fmap = (listener.viewModel.layerManager.layers as LayerTileProvider).findLayer(layer.layerId)
            if (fmap != null && fmap.items.isNotEmpty()) {
                val errorString = fmap.items.joinToString("\r\n")
                val title = listener.requireContext().getString(R.string.layer_errors)
                val positive = listener.requireContext().getString(R.string.ok)
                val fragment = ConfirmDialogFragment()
                with(ConfirmDialogFragment) { fragment.newInstance(title, errorString, positive, null, true) }
                fragment.show(listener.parentFragmentManager, "")
            }
        }
    }

    private fun reorderLayers(listener: LayersSidebarFragment) {
        // Every loaded layer takes the z-index and visibility stored in the project.
        listener.viewModel.layerManager.refresh()
    }

    /**
     * With no open project this returns before touching the map or the list. For an internal layer
     * the order matters: attribute_values and points are found through a subquery on features, so
     * they go before the features rows, then the field definitions, then the layer row.
     */
    private fun deleteLayer(listener: LayersSidebarFragment, layer: LayerRef) {
        val db = LoadingDialogs.openProject.value ?: return
        val uuid = layer.layerId
        if (layer.external) {
            db.delete("layer_style", "layer_id=?", arrayOf(uuid))
            db.delete("external_layers", "uuid=?", arrayOf(uuid))
            // Each external layer keeps its tile cache in "<uuid>.db"
            deleteFile(File(StorageDirs.cacheDir, "$uuid.db"))
        } else {
            db.execute("DELETE FROM attribute_values WHERE item_id IN (SELECT uuid FROM features WHERE layer_id=?)", arrayOf(uuid))
            db.execute("DELETE FROM points WHERE fid IN (SELECT uuid FROM features WHERE layer_id=?)", arrayOf(uuid))
            db.delete("features", "layer_id=?", arrayOf(uuid))
            db.delete("attribute_fields", "layer_id=?", arrayOf(uuid))
            db.delete("feature_layers", "uuid=?", arrayOf(uuid))
        }
        // Only after the rows are gone is the loaded layer dropped from the manager and the list
        // redrawn.
        listener.viewModel.layerManager.removeLayer(uuid)
        listener.refreshLayerList()
    }

    /**
     * These codes must match the values LayerListAdapter passes as the action argument.
     */
    private companion object {
        /**
         * Values 0 through 5 each select one onClick branch.
         */
        const val ACTION_ZOOM_TO = 3
        const val ACTION_FEATURE_STYLE = 4
        const val ACTION_DELETE = 0
        const val ACTION_EDIT = 5
        const val ACTION_MOVE_DOWN = 1
        const val ACTION_MOVE_UP = 2
    }
}
