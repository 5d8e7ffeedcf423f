package app.map2

import app.geo2.GeoBounds

data class MapPolygon(val rings: List<List<Any>>, val holes: ArrayList<List<Any>>, val canBeSimplified: Boolean) {

    var selected = false

    var lastIndex = -1

    // Bounds over all points of the rings and holes
    val vertexIndex = run {
        var allPoints = ArrayList<Any>()
        for(ring in rings) allPoints.addAll(ring)
        for(hole in holes) allPoints.addAll(hole)
        GeoBounds(allPoints)
    }

    val ringsCache = ArrayList<Any>()
    val holesCache = ArrayList<Any>()

    constructor(rings: List<List<Any>>) : this(rings, ArrayList(), false)
}
