/*
 * Sealed base shared by geometry kinds, which supply getGeometryType.
 */
package app.geometry

import app.db.GeometryType

sealed class Geometry {
    var index = 0
    var label = ""
    abstract fun getGeometryType(): GeometryType
}
