/*
 * Describes one map tile by x, y and zoom, holding its raw image bytes and a creation timestamp.
 * The constructor derives the tile's bounds in world units, plus a padded copy, from the tile
 * indices. worldToPixel maps a world point into pixels of an image imageSize wide. toTile turns
 * the bytes into a map Tile, or into NO_TILE when the bytes are missing or cannot be decoded.
 */
package app.feature

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider
import app.geo2.GeoBounds
import app.geo2.Vec2
import kotlin.math.pow
import app.callbacks.Prefs

class MapTile(
    val tileX: Int,
    val tileY: Int,
    val zoomLevel: Int,
    var data: ByteArray? = null,
    var timestamp: Long = 0,
    val imageSize: Int = Prefs.getTileSize()
) {
    /**
     * The tile edge in world units: zoom 0 covers WORLD_SIZE and each zoom level halves it, so
     * zoom 2 gives WORLD_SIZE / 4.
     */
    val tileSize: Double = WORLD_SIZE / 2.0.pow(zoomLevel)

    val bounds: GeoBounds
    val paddedBounds: GeoBounds

    companion object {
        val paint = Paint()

        private const val WORLD_SIZE = 4.007501668557848E7
    }

    init {
        // A zero timestamp is replaced by the creation time, and equals and hashCode include it,
        // so two tiles at the same position made at different times are unequal.
        if (timestamp == 0L) timestamp = System.currentTimeMillis()

        val worldX = tileX * tileSize - WORLD_SIZE / 2
        // The origin is the world's centre with y pointing up, while tile y grows downward. At
        // zoom 1, tile (0, 0) spans x from -WORLD_SIZE/2 to 0 and y from 0 to WORLD_SIZE/2.
        val worldY = WORLD_SIZE / 2 - tileY * tileSize

        bounds = GeoBounds(
            minX = worldX,
            minY = worldY - tileSize,
            maxX = worldX + tileSize,
            maxY = worldY
        )

        paddedBounds = bounds.expand(1.5)
    }

    fun decodeBitmap(): Bitmap? = data?.let {
        BitmapFactory.decodeByteArray(it, 0, it.size)
    }

    fun toTile(): Tile {
        // The Tile keeps the original encoded bytes, not the bitmap; decoding only checks that
        // they are a readable image and gives their size.
        return decodeBitmap()?.let { bm ->
            Tile(bm.width, bm.height, data)
        } ?: TileProvider.NO_TILE
    }    // Convert world coordinates to pixel coordinates within the tile

    fun worldToPixel(wm: Vec2): Vec2 {
        val x = (wm.x - bounds.minX) / tileSize * imageSize
        // Pixel y is measured down from the tile's top edge (maxY), matching image row order;
        // points outside bounds give values outside 0..imageSize.
        val y = (bounds.maxY - wm.y) / tileSize * imageSize
        return Vec2(x, y)
    }


    /**
     * Unlike equals, the key leaves out the timestamp, so tiles that differ only in time share a
     * key.
     */
    fun key(): String {
        return "$tileX,$tileY,$zoomLevel"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as MapTile

        if (tileX != other.tileX) return false
        if (tileY != other.tileY) return false
        if (zoomLevel != other.zoomLevel) return false
        if (timestamp != other.timestamp) return false

        return true
    }

    override fun hashCode(): Int {
        var result = tileX
        result = 31 * result + tileY
        result = 31 * result + zoomLevel
        result = 31 * result + timestamp.hashCode()
        return result
    }

    override fun toString(): String {
        return "MapTile(x=$tileX, y=$tileY, z=$zoomLevel, data=${data.contentToString()}, timestamp=$timestamp, imageSize=$imageSize)"
    }
}
