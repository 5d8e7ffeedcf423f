/*
 * Holds a polygon's rings and holes together with the bounds of all their points, which are
 * computed once at construction. Equality covers only the three constructor values, not selection
 * or caches.
 */
package app.map2

import app.geo2.GeoBounds
import app.geo2.Vec2

data class MapPolygon(val rings: List<List<Vec2>>, val holes: List<List<Vec2>>, val canBeSimplified: Boolean) {

    var selected = false

    var lastIndex = -1

    // Bounds over all points of the rings and holes
    val vertexIndex = run {
        var allPoints = ArrayList<Vec2>()
        for(ring in rings) allPoints.addAll(ring)
        for(hole in holes) allPoints.addAll(hole)
        GeoBounds(allPoints)
    }

    val ringsCache = ArrayList<List<Vec2>>()
    val holesCache = ArrayList<List<Vec2>>()

    /**
     * The one-ring form has no holes and turns simplification off.
     */
    constructor(rings: List<List<Vec2>>) : this(rings, ArrayList(), false)
}
