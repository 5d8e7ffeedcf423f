/*
 * Point geometry holding a list of points, typed as GeometryType.Point.
 */
package app.geometry

import app.db.GeometryType

class PointGeometry(val points: ArrayList<Point>) : Geometry() {
    override fun getGeometryType(): GeometryType {
        return GeometryType.Point
    }
}
