/*
 * Loads one external layer onto the map once removeLayer has been called with its uuid. Kind 0
 * reads the layer as a KML file into a KmlLayer, records it in the binding's entry list, and on
 * failure records the path as failed and removes the entry again. Other kinds build a tile
 * provider chosen by the layer's source type, attach it to the map only if its tiles list is
 * empty, and add it to the provider list even when that list holds errors. A source type that
 * matches none of the cases adds nothing.
 */
package app.feature

import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import app.net.call.FeatureBinding
import com.google.maps.android.data.kml.KmlLayer
import app.io.getIntColumn
import app.map.MultiRoleHandler
import app.context.ProjectHelper
import java.io.File
import java.io.FileInputStream
import app.kml.KmlLayerEntry
import app.map4.LayerManager
import app.map4.MapViewModel
import app.data.model.ExternalLayer
import np.com.softwel.swmaps.R
import app.callbacks.StorageDirs
import app.project.db.MapTileProvider
import app.project.db.MbtilesTileProvider
import app.project.db.WmsTileLayer
import app.project.db.XyzTileLayer

class LayerLoadAction (private val loader: LayerManager,
    private val layer: ExternalLayer,
    private val kind: Int
) {
    fun run() {
        if (kind == 0) {
            loader.removeLayer(this.layer.uuid)
            // Here the binding's secondary holds the KML entries, primary the map view model, and
            // tertiary the list of failed file paths.
            val binding = loader.helper as FeatureBinding
            val primary = binding.secondary as ArrayList<KmlLayerEntry>
            val provider = binding.primary as MapViewModel
            val kmlFile = File(this.layer.fullPath)
            try {
                val stream = FileInputStream(kmlFile)
                val context = provider.getAppContext()
                val map: KmlLayer = KmlLayer(provider.googleMap, stream, context)
                // The entry is added before addLayerToMap, so if that call throws, the catch can
                // remove it again through LayerFilter kind 2, which matches on layerId.
                primary.add(KmlLayerEntry(this.layer.uuid, map))
                // In drawing mode there is no Google map to add it to.
                if (this.layer.active && provider.googleMap != null) {
                    map.addLayerToMap()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                (binding.tertiary as ArrayList<String>).add(kmlFile.absolutePath)
                primary.removeAll(LayerFilter(layer, 2))
            }
            // Listeners are reset whether or not loading succeeded.
            provider.resetMapListeners()
            return
        }

        val loader0 = loader
        loader0.removeLayer(this.layer.uuid)
        // For tile layers, the handler's store is the list of tile providers and its target is the
        // map view model.
        val multiRoleHandler = loader0.source as MultiRoleHandler
        val primary2 = multiRoleHandler.store as ArrayList<MapTileProvider>
        val secondary = multiRoleHandler.target as MapViewModel
        val sourceType = this.layer.sourceType
        // Ordinal 0 builds an MBTiles provider, and ordinals 5 and 6 below build WMS and XYZ
        // layers.
        if (sourceType.ordinal == 0) {
            val mbTilesTileProvider = MbtilesTileProvider(secondary, this.layer.uuid)
            val file = File(this.layer.fullPath)
            var mbtilesFile: File? = null
            // A missing file is looked up in the maps folder, then on removable storage
            if (!file.exists()) {
                val fileName = file.name
                val mapsDir = StorageDirs.mapsDir
                val mbtilesDir = File(mapsDir, "mbtiles")
                val defaultMbtiles = File(mbtilesDir, fileName)
                if (!defaultMbtiles.exists()) {
                    val externalDirs = ArrayList<String>()
                    val mediaDirs = ProjectHelper.getExternalMediaDirs()
                    var i = 0
                    while (true) {
                        val length = mediaDirs.size
                        if (i >= length) {
                            break
                        }
                        val label = mediaDirs[i]
                        try {
                            // Only removable media dirs are searched; a dir whose check throws is
                            // logged and skipped.
                            if (Environment.isExternalStorageRemovable(label)) {
                                externalDirs.add(label.absolutePath)
                            }
                        } catch (e2: Exception) {
                            e2.printStackTrace()
                        }
                        i++
                    }
                    val externalDirFiles = ArrayList<File>()
                    for (dirPath in externalDirs) {
                        val externalDirFile = File(dirPath)
                        // A stored path such as /old/x.mbtiles that no longer exists is tried next
                        // as mapsDir/mbtiles/x.mbtiles, then as Maps/mbtiles/x.mbtiles under each
                        // removable root. The first candidate that exists wins, and if none exists
                        // mbtilesFile stays null.
                        externalDirFiles.add(File(externalDirFile, "Maps/mbtiles"))
                    }
                    val externalMbtiles = ArrayList<File>()
                    val dirIterator = externalDirFiles.iterator()
                    while (dirIterator.hasNext()) {
                        val dir = dirIterator.next()
                        externalMbtiles.add(File(dir, fileName))
                    }
                    val candidates = externalMbtiles.iterator()
                    while (true) {
                        if (!candidates.hasNext()) {
                            break
                        }
                        val candidate = candidates.next()
                        if (candidate.exists()) {
                            mbtilesFile = candidate
                            break
                        }
                    }
                } else {
                    mbtilesFile = defaultMbtiles
                }
            } else {
                mbtilesFile = file
            }
            // The provider's tiles list serves as its error list here: any message added below
            // stops it from being attached to the map.
            val errors = mbTilesTileProvider.tiles
            if (mbtilesFile == null) {
                val string = secondary.getAppContext().getString(R.string.file_not_found)
                errors.add(string)
            } else {
                try {
                    // Flag 1 is SQLiteDatabase.OPEN_READONLY, so the tiles are only read.
                    val database = SQLiteDatabase.openDatabase(mbtilesFile.absolutePath, null, 1)
                    mbTilesTileProvider.database = database
                    if (database != null) {
                        try {
                            val cursor = database.rawQuery(
                                "SELECT MAX(zoom_level) as max ,MIN(zoom_level) as min FROM tiles;",
                                null
                            )
                            if (cursor.moveToFirst()) {
                                val min = cursor.getIntColumn(0, "min")
                                // maxZoom comes from the highest zoom_level in the tiles table; if
                                // the query or the column read throws, maxZoom falls back to 21.
                                mbTilesTileProvider.maxZoom = cursor.getIntColumn(0, "max")
                            }
                            cursor.close()
                        } catch (e3: Exception) {
                            mbTilesTileProvider.maxZoom = 21
                        }
                    }
                } catch (e4: Exception) {
                    e4.printStackTrace()
                    // If the database fails to open, the reference is cleared and the
                    // failed_to_load_layer message blocks attaching.
                    mbTilesTileProvider.database = null
                    val string2 = secondary.getAppContext().getString(R.string.failed_to_load_layer)
                    errors.add(string2)
                }
            }
            // Visibility and z-index are set before attaching, so the provider shows up with the
            // layer's stored state.
            if (errors.isEmpty()) {
                mbTilesTileProvider.setVisible(this.layer.active)
                mbTilesTileProvider.setZIndex(this.layer.zIndex)
                mbTilesTileProvider.attachToMap(secondary.googleMap)
            }
            primary2.add(mbTilesTileProvider as MapTileProvider)
            return
        }
        val ordinal = sourceType.ordinal
        if (ordinal == 5) {
            val wmsTileLayer = WmsTileLayer(secondary, this.layer)
            // WMS and XYZ layers follow the same rule: they are attached only when their tiles
            // list is empty, and they are added to the provider list either way.
            if (wmsTileLayer.tiles.isEmpty()) {
                wmsTileLayer.setVisible(this.layer.active)
                wmsTileLayer.setZIndex(this.layer.zIndex)
                wmsTileLayer.attachToMap(secondary.googleMap)
            }
            primary2.add(wmsTileLayer as MapTileProvider)
            return
        }
        if (ordinal == 6) {
            val xyzTileLayer = XyzTileLayer(secondary, this.layer)
            if (xyzTileLayer.tiles.isEmpty()) {
                xyzTileLayer.setVisible(this.layer.active)
                xyzTileLayer.setZIndex(this.layer.zIndex)
                xyzTileLayer.attachToMap(secondary.googleMap)
            }
            primary2.add(xyzTileLayer as MapTileProvider)
            return
        }
    }
}
