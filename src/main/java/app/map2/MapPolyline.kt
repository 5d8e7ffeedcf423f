/*
 * Returns a simplified copy of a line for a zoom level and caches it by zoom only, so a later call
 * at the same zoom with another gridSize gets the first result.
 */
package app.map2

import app.geo.GeoUtils
import app.geo2.Vec2
import kotlin.math.pow

data class MapPolyline(val points: List<Vec2>, val canBeSimplified: Boolean) {
    // Simplified lines, cached per zoom level
    val cache = HashMap<Int, List<Vec2>>()
    fun simplifyForZoom(zoom: Int, gridSize: Int): List<Vec2> {
        if(!canBeSimplified) return points
        if(cache.containsKey(zoom)) return cache[zoom]!!
        // For example, zoom 10 with gridSize 256 gives 4.0075e7 / 1024 / 256 * 2 ≈ 305.8.
        val simpleTolerance = 4.007501668557848E7 / 2.0.pow(zoom) / gridSize * 2
        val simpleLine = GeoUtils.simplifyLine(points, simpleTolerance)
        cache[zoom] = simpleLine
        return simpleLine
    }
}
