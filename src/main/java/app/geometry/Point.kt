/*
 * Stores the coordinates as plain doubles, all zero until set.
 */
package app.geometry

import app.db.GeometryType
import app.geo2.LatLngAlt

/**
 * One position: x is the longitude (or easting), y the latitude (or northing), z the height and
 * m the measure.
 */
class Point : Geometry() {
    var x = 0.0
    var y = 0.0
    var z = 0.0
    var m = 0.0

    override fun getGeometryType(): GeometryType {
        return GeometryType.Point
    }

    /**
     * Swaps the axes: y becomes the latitude and x the longitude, and m is dropped.
     */
    fun toLatLngAlt(): LatLngAlt = LatLngAlt(y, x, z)
}
