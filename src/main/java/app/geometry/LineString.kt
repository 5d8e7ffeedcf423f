/*
 * Each inner list holds one part's points in order, and several lists make a multi-part line.
 */
package app.geometry

import app.db.GeometryType

/**
 * A line of one or more parts, each part a list of points.
 */
class LineString : Geometry() {
    val parts = ArrayList<ArrayList<Point>>()

    override fun getGeometryType(): GeometryType {
        return GeometryType.Line
    }
}
