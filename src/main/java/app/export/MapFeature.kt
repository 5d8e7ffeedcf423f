/*
 * Measures a feature's geometry from its stored points with geodesic calculations. Area is
 * computed only for polygons and length for lines and polygons. Points and empty point lists give
 * zero.
 */
package app.export

import app.data.model.AttributeValue
import app.data.model.Feature
import app.data.model.TrackPoint
import app.db.GeometryType
import geodesy.GeodesicUtils

data class MapFeature(
    val layer: MapLayer,
    val feature: Feature,
    val points: ArrayList<TrackPoint>,
    val attributeValues: ArrayList<AttributeValue>
) {

    fun area() : Double {
        if( layer.layer.geometryType == GeometryType.Polygon ) {
            val pointsLatLng = points.map { it.toLatLng() }.toMutableList()
            if( pointsLatLng.isEmpty() ) return 0.0
            if( pointsLatLng.last() != pointsLatLng.first() ) pointsLatLng.add(pointsLatLng.first())
            return GeodesicUtils.area(pointsLatLng)
        }
        return 0.0
    }

    fun length() : Double {
        if( layer.layer.geometryType == GeometryType.Point ) return 0.0
        val pointsLatLng = points.map { it.toLatLng() }.toMutableList()
        if( pointsLatLng.isEmpty() ) return 0.0
        // Repeating the first point makes polygon length the full perimeter, including the closing
        // edge; lines stay open.
        if( layer.layer.geometryType == GeometryType.Polygon && pointsLatLng.last() != pointsLatLng.first() ) pointsLatLng.add(pointsLatLng.first())
        return GeodesicUtils.pathLength(pointsLatLng)
    }

}
