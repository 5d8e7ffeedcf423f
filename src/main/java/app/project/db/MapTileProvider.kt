/*
 * Serves tiles both to Google Maps through TileProvider and to the app's own renderer. getTile
 * picks a strategy from the requested zoom. At the layer's maximum zoom it loads the tile
 * directly. Above it, the tile is cropped out of its ancestor at maximum zoom. Below it, the tile
 * is either loaded directly or stitched from four children, depending on tile size. Every load
 * goes through loadTile, which checks a 100-entry memory cache before calling the subclass's
 * fetchTile. attachToMap, setZIndex, setVisible and removeOverlay keep the map overlay in step
 * with the stored zIndex and visible values.
 */
package app.project.db

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.util.Log
import android.util.LruCache
import app.callbacks.Prefs
import app.feature.FeatureLoadLambda
import app.feature.MapTile
import app.feature.Overlay
import app.feature.TileSource
import app.map3.TileLayerRenderer
import app.map4.MapViewModel
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.TileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import np.com.softwel.swmaps.drawingview.DrawingView
import java.io.Closeable
import kotlin.math.floor
import kotlin.math.pow

abstract class MapTileProvider(map: MapViewModel,val layerId:String) : TileProvider, TileSource, Overlay, Closeable {

    companion object {
        val defaultPaint: Paint = Paint()
    }

    /**
     * Subclasses return the tile for x, y, z at the given pixel size. A tile whose data is null
     * counts as missing, and loadTile does not memory-cache it.
     */
    abstract fun fetchTile(x: Int, y: Int, z: Int,imageSize:Int):MapTile
    // Load error messages; a provider with any entry here is kept off the map.
    val tiles: ArrayList<String> = ArrayList()

    override fun getItems(): ArrayList<String> =
        tiles

    override fun getName(): String = layerId

    override fun isOpaque(): Boolean = false

    /**
     * Built on the first read of cacheHolder.value, which prefetchTiles performs. The renderer is
     * constructed around this provider.
     */
    val cacheHolder = lazy {
        TileLayerRenderer(this)
    }

    override fun getTile(x: Int, y: Int, z: Int): Tile {
        // Starts without data, and every branch that cannot produce bytes returns it as is.
        var tile = MapTile(x,y,z)
        val maxZoomLevel = getMaxZoomLevel()

        if(z==maxZoomLevel){
            tile = loadTile(x,y,z)
        }else if(z>maxZoomLevel){
            var tile1: MapTile
            val IC_MAX_ZOOM_LEVEL = maxZoomLevel
            if (IC_MAX_ZOOM_LEVEL > z) {
                throw Exception("Child zoom level should be higher than parent zoom level")
            }

            // Calculate scale factor to find parent tile coordinates
            val scaleFactor = 2.0.pow((z - IC_MAX_ZOOM_LEVEL).toDouble()) // Scale factor
            // Example: with maximum zoom 15 and a request for z 17, x 100, y 50, the scale factor
            // is 4, so the parent is (25, 12) at zoom 15.
            val parentTileX = floor(x / scaleFactor).toInt()
            val parentTileY = floor(y / scaleFactor).toInt()

            val maxIndex = 2.0.pow(IC_MAX_ZOOM_LEVEL.toDouble()) // Max tiles at max zoom level

            // Ensure parent tile indices are within bounds
            if (parentTileX > maxIndex || parentTileY > maxIndex) {
                Log.e("TILE", "Invalid parent tile!");
            }

            MapTile(parentTileX, parentTileY, IC_MAX_ZOOM_LEVEL)

            tile1 = loadTile(parentTileX, parentTileY, IC_MAX_ZOOM_LEVEL)
            if (tile1.data != null) {
                val bytes = tile1.data!!
                // zoomFactor equals scaleFactor because tile1 comes from the maximum zoom.
                // Continuing the example, the relative position is (0, 2), so a 256-pixel parent
                // yields a 64 by 64 crop starting at (0, 128). The crop is not enlarged. If the
                // parent bytes do not decode, the empty tile is returned at once.
                val zoomFactor = 2.0.pow((z - tile1.zoomLevel).toDouble()).toInt()  // Zoom factor
                val relativeX = x % zoomFactor  // Relative x position within the parent tile
                val relativeY = y % zoomFactor  // Relative y position within the parent tile

                // Decode the bitmap from the byte array
                val originalBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return tile.toTile()

                // Calculate the dimensions for the child tile
                val childTileWidth = originalBitmap.width / zoomFactor  // Child tile width
                val childTileHeight = originalBitmap.height / zoomFactor  // Child tile height

                // Crop the child tile from the original bitmap
                val croppedBitmap = Bitmap.createBitmap(
                    originalBitmap,
                    relativeX * childTileWidth,  // Start X
                    relativeY * childTileHeight,  // Start Y
                    childTileWidth,                 // width of the cropped image
                    childTileHeight                 // height of the cropped image
                )

                val outputStream = java.io.ByteArrayOutputStream()
                // PNG is lossless and ignores the quality argument, so 0 does not degrade the
                // image.
                croppedBitmap.compress(
                    Bitmap.CompressFormat.PNG, 0,
                    outputStream
                )
                tile.data = outputStream.toByteArray()  // Assign byte array to the child tile
                tile.timestamp = System.currentTimeMillis()  // Update timestamp
            }
        }else{
            // Below maximum zoom, the tile is loaded as is when the layer's own tile size equals
            // the size from Prefs.
            if(getTileSize()==Prefs.getTileSize()){
                tile = loadTile(x, y, z)
            }else{
                // Otherwise the four children one zoom deeper are stitched into one tile twice the
                // child width on each side. Example: x 3, y 5, z 10 gives children (6,10), (7,10),
                // (7,11) and (6,11) at zoom 11.
                val childtTiles: MutableList<MapTile> = ArrayList()
                val pz=z+1
                var px=x*2
                var py=y*2

                childtTiles.add(MapTile(px, py, pz))
                childtTiles.add(MapTile(++px, py, pz))
                childtTiles.add(MapTile(px, ++py, pz))
                childtTiles.add(MapTile(px - 1, py, pz))

                // Each child goes through loadTile, so the memory cache and the subclass's
                // fetchTile both apply.
                val childs = childtTiles.map {
                    loadTile(it.tileX,it.tileY,it.zoomLevel)
                }.toList()

                val parent = childs

                if (parent.isNotEmpty()) {
                    // Check that all children have the same zoom level before proceeding
                    var childZoomLevel: Int? = null
                    for (child in parent) {
                        if (childZoomLevel == null) {
                            childZoomLevel = child.zoomLevel
                        }

                        // Ensure all children have the same zoom level
                        if (childZoomLevel != child.zoomLevel) {
                            throw Exception("All child tiles must have the same zoom level! Expected: $childZoomLevel, Found: ${child.zoomLevel}")
                        }
                    }

                    childZoomLevel?.let {
                        // Children requested at z + 1 that report that zoom give a zoomFactor of 1
                        // and a scaleFactor of 2.
                        val zoomFactor = it - tile.zoomLevel
                        // Ensure the child zoom level is higher than the parent zoom level
                        if (zoomFactor > 0) {
                            val scaleFactor = 2.0.pow(zoomFactor.toDouble()).toInt() // Scale factor for combining

                            // Combine the child bitmaps into one bitmap for the parent tile
                            val combinedBitmap = parent.firstOrNull { it.data != null }?.decodeBitmap()?.let { initialBitmap ->
                                val tileSize = initialBitmap.width // Assuming all tiles have the same size
                                val combinedBitmap = Bitmap.createBitmap(
                                    tileSize * scaleFactor,
                                    tileSize * scaleFactor,
                                    initialBitmap.config ?: Bitmap.Config.ARGB_8888 // Fallback to ARGB_8888 if config is null
                                )
                                val canvas = Canvas(combinedBitmap)
                                for (zoomedTile in parent) {
                                    // Example: for parent x 3 and scaleFactor 2, child x 7 lands
                                    // at (7 - 6) * tileSize, the right half. A child that does not
                                    // decode leaves its quarter undrawn.
                                    val offsetX = (zoomedTile.tileX - tile.tileX * scaleFactor) * tileSize
                                    val offsetY = (zoomedTile.tileY - tile.tileY * scaleFactor) * tileSize
                                    // Draw smaller zoomed bitmap onto the combined bitmap (tile's canvas)
                                    zoomedTile.decodeBitmap()?.let{canvas.drawBitmap(it, offsetX.toFloat(), offsetY.toFloat(), MapTile.paint)  }
                                }
                                combinedBitmap
                            }

                            if (combinedBitmap != null) {
                                val stream = java.io.ByteArrayOutputStream()
                                combinedBitmap.compress(Bitmap.CompressFormat.PNG, 0, stream)
                                tile.data = stream.toByteArray() // Set the data for the tile
                                tile.timestamp = System.currentTimeMillis() // Update the timestamp to current time
                            }
                        } else {
                            throw Exception("Child zoom level should be higher than parent zoom level")
                        }
                    }
                }
            }
        }

        return tile.toTile()
    }

    /**
     * zIndex and visible are stored here as well as on the overlay, so attachToMap can apply them
     * to a newly created overlay.
     */
    var zIndex: Int = 9000
        private set
    fun setZIndex(z: Int) {
        zIndex = z
        overlay?.zIndex = z.toFloat()
    }

    var visible: Boolean = true
        private set
    fun setVisible(value: Boolean) {
        visible = value
        overlay?.isVisible = value
    }

    var overlay: TileOverlay? = null
    /**
     * Any earlier overlay is removed first, so a provider keeps at most one overlay on the map. A
     * null map leaves overlay null.
     */
    fun attachToMap(map: GoogleMap?) {
        overlay?.remove()
        overlay = map?.addTileOverlay(TileOverlayOptions().tileProvider(this))
        overlay?.fadeIn = false
        overlay?.setZIndex(zIndex.toFloat())
        overlay?.setVisible(visible)
    }

    /**
     * Holds up to 100 tiles that have data, keyed by MapTile.key(). It is separate from the
     * renderer's tileCache that prefetchTiles checks.
     */
    private val tileCache: LruCache<String, MapTile> = LruCache(100)

    fun loadTile(x: Int, y: Int, z: Int): MapTile {
        val tmpTile = MapTile(x,y,z)

        // A hit skips fetchTile entirely, so the cached tile keeps the timestamp it was fetched
        // with.
        tileCache[tmpTile.key()]?.let {
            return it
        }

        val tile = fetchTile(x, y, z,getTileSize())

        if(tile.data!=null)
            tileCache.put(tile.key(),tile)
        return tile
    }

    /**
     * Queues background loads for the visible tiles that are missing from the renderer's cache.
     * Registering each key in pendingTiles before launching prevents a second launch for a key
     * that is already pending.
     */
    fun prefetchTiles(drawingView: DrawingView){
        val mapLayerRenderer = cacheHolder.value

        if(!mapLayerRenderer.layer.isOpaque() ){
            val pendingTiles = mapLayerRenderer.pendingTiles
            val tileCache = mapLayerRenderer.tileCache
            val load = mapLayerRenderer.getVisibleTiles(drawingView)
            load.filterNot { tile -> tileCache[tile.key()] != null }
                .forEach { tile ->
                    if (!pendingTiles.containsKey(tile.key())) {
                        pendingTiles[tile.key()] = tile
                        // Each tile gets its own coroutine on the IO dispatcher, in a newly
                        // created scope.
                        CoroutineScope(Dispatchers.IO).launch(
                            block = FeatureLoadLambda(
                                mapLayerRenderer,
                                tile,
                                drawingView,
                                1
                            )
                        )
                    }
                }
        }
    }

    /**
     * Also sets visible to false, so a later attachToMap adds the overlay hidden until
     * setVisible(true) is called.
     */
    fun removeOverlay() {
        overlay?.remove()
        overlay = null
        setVisible(false)
    }

    /**
     * Calls fetchTile directly, bypassing both the memory cache and getTile's zoom handling.
     */
    override fun getMapTile(x: Int, y: Int, z: Int): MapTile {
        return fetchTile(x, y, z,getTileSize())
    }
}
