package app.map2

import app.geo.GeoUtils
import kotlin.math.pow

data class MapPolyline(val points: List<Any>, val canBeSimplified: Boolean) {
    // Simplified lines, cached per zoom level
    val cache = HashMap<Int, List<Any>>()
    fun simplifyForZoom(zoom: Int, tileSize: Int): List<Any> {
        if(!canBeSimplified) return points
        if(cache.containsKey(zoom)) return cache[zoom]!!
        val simpleTolerance = 4.007501668557848E7 / 2.0.pow(zoom) / tileSize * 2
        val simpleLine = GeoUtils.simplifyPointList(points, simpleTolerance)
        cache[zoom] = simpleLine
        return simpleLine
    }
}
