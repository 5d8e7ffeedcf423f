/*
 * Describes one geometry table: its name, geometry column, declared geometry type text, SRS id and
 * attribute columns.
 */
package gpkg.features

import app.db.GeometryType
import app.map4.ExtAttributeField

data class GpkgGeometryTableDefinition(
    val tableName: String,
    val geomColumnName: String,
    val geomType: String,
    val srsId: Int,
    val attributeColumns: ArrayList<ExtAttributeField>
) {
    //type (GEOMETRY, POINT, LINESTRING, POLYGON, MULTIPOINT, MULTILINESTRING, MULTIPOLYGON or GEOMETRYCOLLECTION)
    fun getGeometryType(): GeometryType? {
        // Matches the type text exactly and case-sensitively; multi-part types collapse to their
        // single-part GeometryType, and any other string, lowercase included, gives null.
        return when (geomType) {
            "GEOMETRY" -> GeometryType.Point
            "MULTIPOLYGON" -> GeometryType.Polygon
            "GEOMETRYCOLLECTION" -> GeometryType.Polygon
            "POINT" -> GeometryType.Point
            "POLYGON" -> GeometryType.Polygon
            "MULTILINESTRING" -> GeometryType.Line
            "LINESTRING" -> GeometryType.Line
            "MULTIPOINT" -> GeometryType.Point
            else -> null
        }
    }
}
