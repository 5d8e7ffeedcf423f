/*
 * Builds tile URLs by filling an XYZ template with the tile coordinates; caching comes from
 * CachedUrlTileProvider.
 */
package app.project.db

import app.data.model.ExternalLayer
import app.map4.MapViewModel
import java.net.MalformedURLException
import java.net.URL

class XyzTileLayer(
    map: MapViewModel,
    private val layer: ExternalLayer
) : CachedUrlTileProvider(map, layer.uuid, layer.cache) {

    // Highest zoom level served by this layer.
    override fun getMaxZoomLevel(): Int =
        21

    // Fills the x, y, z and inverted-y placeholders of the template URL.
    override fun getTileUrl(x: Int, y: Int, z: Int): URL? {
        val tile = layer.fullPath.
                replace("{x}", "$x").
                replace("{y}", "$y").
                replace("{z}", "$z").
                replace("{-y}", "${(1 shl z) - y - 1}")
        // A malformed result yields null for that tile.
        try {
            return URL(tile)
        } catch (_: MalformedURLException) {
        }
        return null
    }

    override fun getTileSize(): Int =
        256
}
