/*
 * Outer rings and holes sit in two separate lists of point lists, and each list starts empty.
 */
package app.geometry

import app.db.GeometryType

/**
 * A polygon of outer rings and holes, each ring a list of points.
 */
class Polygon2 : Geometry() {
    val rings = ArrayList<ArrayList<Point>>()
    val holes = ArrayList<ArrayList<Point>>()

    override fun getGeometryType(): GeometryType {
        return GeometryType.Polygon
    }
}
