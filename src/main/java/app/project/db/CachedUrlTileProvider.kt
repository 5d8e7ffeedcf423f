/*
 * Serves tiles for web sources that subclasses address through getTileUrl, with an optional
 * per-layer SQLite cache. fetchTile looks in the cache first when useCache is set, and opens the
 * writable database the first time it is needed. On a miss it downloads the image with
 * HttpURLConnection and writes the bytes back into the cache. Both the read and the write flip y
 * to TMS row numbering, so the stored rows match the lookup. close releases the cache database.
 */
package app.project.db

import android.content.ContentValues
import android.database.Cursor
import android.util.Log
import app.feature.MapTile
import app.map4.MapViewModel
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

abstract class CachedUrlTileProvider(map: MapViewModel, layerId: String, private val useCache: Boolean = false) : MapTileProvider(map,layerId) {

    /**
     * Returns the address for tile x, y at zoom z. A null result means no download is attempted
     * and the tile comes back with no data.
     */
    abstract fun getTileUrl(x: Int, y: Int, z: Int): URL?

    private var tileDatabase: TileDatabase? = null

    /**
     * tileDatabase is only created when useCache is true. Otherwise it stays null, which turns off
     * both cache reads and cache writes.
     */
    init{
        if (useCache) {
            tileDatabase = TileDatabase(layerId)
        }
    }
    override fun close(){
        tileDatabase?.close()
    }

    override fun fetchTile(x: Int, y: Int, z: Int,imageSize:Int): MapTile {
        val tile = MapTile(x, y, z, null, System.currentTimeMillis(),imageSize)
        var imageData: ByteArray? = null

        if(useCache && tileDatabase != null){
            tileDatabase?.let {
                // The database is opened on the first fetch, not in init. If opening fails, the
                // error is printed and the lookup is skipped, so the tile is downloaded and the
                // later insert does nothing.
                if (it.database == null) {
                    try {
                        it.database = it.helper.writableDatabase
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                if(it.database != null) {
                    // Cached tiles are stored with TMS row numbering
                    val tmsy: Int = (1 shl z) - y - 1

                    // For z = 3 and y = 2 the row is (1 shl 3) - 2 - 1 = 5. Only the first
                    // matching row is read.
                    val cursor: Cursor = it.database!!.rawQuery(
                        "SELECT tile_data FROM tiles WHERE tile_row = ? AND tile_column=? AND zoom_level= ?", arrayOf(
                            "" + tmsy, "" + x, "" + z
                        )
                    )
                    try {
                        cursor.moveToFirst()
                        // For an empty result, moveToFirst leaves the cursor after the last row,
                        // so imageData stays null and a download follows.
                        if (!cursor.isAfterLast) {
                            imageData = cursor.getBlob(0)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        cursor.close()
                    }
                }
            }
        }

        if(imageData!=null){
            tile.data = imageData
        }else{
            // Reached on a cache miss, or whenever caching is off.
            val url: URL? = getTileUrl(x, y, z)

            if (url != null) {
                try {
                    Log.e("TILE","Downloading Tile " + url.toString())
                    val con: HttpURLConnection = url.openConnection() as HttpURLConnection
                    con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:121.0) Gecko/20100101 Firefox/121.0")
                    con.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8")
                    con.setDoInput(true)
                    con.connect()

                    // An HTTP error status makes getInputStream throw an IOException, so error
                    // pages are never stored. Like any other IOException, it leaves the tile
                    // without data.
                    val inputStream: InputStream = con.getInputStream()
                    imageData = inputStream.readBytes()
                    inputStream.close()

                    Log.e("TILE","Downloaded Tile " + url.toString())

                } catch (e: IOException) {
                    e.printStackTrace()
                    imageData = null
                }
            }

            // tile.data is set in both outcomes. The insert below runs only when a download
            // produced bytes and the cache database was opened earlier.
            tile.data = imageData
            if(imageData!=null) {
                if (useCache) {
                    tileDatabase?.let {
                        if (tile.data != null) {
                            val contentValues = ContentValues()
                            contentValues.put("zoom_level", tile.zoomLevel)
                            contentValues.put("tile_column", tile.tileX)
                            // The row is flipped the same way as in the lookup, so a later
                            // fetchTile finds this entry.
                            contentValues.put(
                                "tile_row",
                                (1 shl tile.zoomLevel) - tile.tileY - 1
                            )
                            contentValues.put("tile_data", tile.data)
                            it.database?.insert("tiles", null, contentValues)
                        }
                    }
                }
            }
        }
        return tile
    }
}
