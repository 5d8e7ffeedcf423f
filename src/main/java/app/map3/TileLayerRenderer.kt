/*
 * getVisibleTiles picks a zoom from the view's scale and lists the covering tiles. drawTiles draws
 * each cached tile into its projected rectangle and starts a fetch for the rest. pendingTiles is
 * shared with the fetch coroutines, hence the concurrent map.
 */
package app.map3

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.util.LruCache
import app.feature.FeatureLoadLambda
import app.feature.MapTile
import app.feature.TileSource
import app.geo.GeoUtils
import app.geo2.Vec2
import app.map4.MapViewModel
import app.util.DisplayScale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import np.com.softwel.swmaps.drawingview.DrawingView

/**
 * Draws one tile source in the drawing view. Tiles are cached as bitmaps by key; a visible tile
 * that is not cached yet is fetched from [layer] on the IO dispatcher (FeatureLoadLambda kind 1),
 * which caches it and flags the view for a redraw.
 */
class TileLayerRenderer(val layer: TileSource) {

    constructor(map: MapViewModel, layer: TileSource) : this(layer)

    /** Tiles being fetched, by key, so each one is requested once. */
    val pendingTiles = ConcurrentHashMap<String, MapTile>()

    /** Fetched tiles by key, limited to an eighth of the heap. */
    val tileCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8 / 1024).toInt()) {
        // Size is counted in KB on both sides. A 256 MB heap gives 32768 KB, room for 128 tiles of
        // 256×256 ARGB_8888 at 256 KB each.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    /**
     * Tiles covering the view's extents, at the zoom where one tile spans 256 dp on screen,
     * clamped to the source's zoom range.
     */
    fun getVisibleTiles(view: DrawingView): List<MapTile> {
        val extents = view.extents
        // Without valid extents or a laid-out view, no tiles are listed, which also avoids
        // dividing by zero.
        if (!extents.isValid() || view.width <= 0 || extents.width() <= 0.0) return emptyList()
        val metersPerPixel = extents.width() / view.width
        // For example, 152.87 m per pixel at scale 1 gives about 1024 tiles across, so log2 is 10
        // and the zoom is 10. At scale 2 the same view rounds to 9.
        val zoom = (ln(WORLD_SIZE / (256.0 * DisplayScale.scale() * metersPerPixel)) / ln(2.0))
            .roundToInt().coerceIn(0, layer.getMaxZoomLevel())
        // The north-west and south-east corners give the inclusive tile ranges looped below.
        val topLeft = GeoUtils.tileForPoint(Vec2(extents.minX, extents.maxY), zoom)
        val bottomRight = GeoUtils.tileForPoint(Vec2(extents.maxX, extents.minY), zoom)
        val tiles = ArrayList<MapTile>()
        for (x in topLeft.tileX..bottomRight.tileX) {
            for (y in topLeft.tileY..bottomRight.tileY) {
                tiles.add(MapTile(x, y, zoom))
            }
        }
        return tiles
    }

    fun drawTiles(canvas: Canvas, view: DrawingView) {
        for (tile in getVisibleTiles(view)) {
            val bitmap = tileCache[tile.key()]
            if (bitmap == null) {
                // putIfAbsent returns null only for the first request of a key, so each missing
                // tile starts one fetch. Until the tile arrives it is skipped.
                if (pendingTiles.putIfAbsent(tile.key(), tile) == null) {
                    CoroutineScope(Dispatchers.IO).launch(block = FeatureLoadLambda(this, tile, view, 1))
                }
                continue
            }
            // The tile's north-west and south-east corners become the destination rectangle, and
            // the whole bitmap is stretched into it.
            val topLeft = view.toViewPoint(Vec2(tile.bounds.minX, tile.bounds.maxY))
            val bottomRight = view.toViewPoint(Vec2(tile.bounds.maxX, tile.bounds.minY))
            canvas.drawBitmap(
                bitmap, null,
                RectF(topLeft.x.toFloat(), topLeft.y.toFloat(), bottomRight.x.toFloat(), bottomRight.y.toFloat()),
                MapTile.paint
            )
        }
    }

    companion object {
        /** Width of the EPSG:3857 world in metres. */
        private const val WORLD_SIZE = 4.007501668557848E7
    }
}
