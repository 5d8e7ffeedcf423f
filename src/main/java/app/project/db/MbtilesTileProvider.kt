/*
 * Reads tiles from an MBTiles SQLite database that the caller assigns to database, flipping y to
 * TMS row numbering. Tiles are 256 pixels, and the maximum zoom is whatever the caller stores in
 * maxZoom.
 */
package app.project.db

import android.database.sqlite.SQLiteDatabase
import app.feature.MapTile
import app.map4.MapViewModel
import kotlin.math.pow

class MbtilesTileProvider(
    map: MapViewModel,layerId: String
) : MapTileProvider(map,layerId) {

    var database: SQLiteDatabase? = null
    override fun close(){
        database?.close()
    }

    override fun getTileSize(): Int =256
    var maxZoom:Int=0

    override fun getMaxZoomLevel():Int =maxZoom

    override fun fetchTile(x: Int, y: Int, z: Int, imageSize: Int): MapTile {
        var byteData: ByteArray? = null

        // Example: z = 2 and y = 0 give 4 - 0 - 1 = 3.
        val tmsY = (2.0.pow(z.toDouble()) - y).toInt() - 1
        // While no database is assigned, an empty tile is returned. A missing row also leaves the
        // tile's data null.
        val cursor = database?.rawQuery("SELECT tile_data FROM tiles WHERE tile_row = ? AND tile_column=? AND zoom_level= ?", arrayOf("" + tmsY, "" + x, "" + z)) ?: let {
            return MapTile(x, y, z, null)
        }

        val tile = MapTile(x, y, z, null)
        if (cursor.moveToFirst()) {
            byteData = cursor.getBlob(0)
            tile.data = byteData
        }
        cursor.close()
        return tile
    }
}
