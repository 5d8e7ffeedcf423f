/*
 * Companion helpers turn SQLite column declarations into typed attribute fields, read a cursor row
 * through those fields, and reproject geometry coordinates; an instance only holds the layer's
 * file, a nullable database and three buffers that start empty. The ColumnType that parseColumn
 * picks decides which cursor getter readValues uses for that field, so the two rely on the same
 * set of types. reprojectFeatures needs a GpkgSrs whose authority and code together name a
 * projection known to the projection library.
 */
package gpkg.features

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.data.model.ExternalLayer
import app.geometry.Geometry
import app.geometry.LineString
import app.geometry.Point
import app.geometry.PointGeometry
import app.geometry.Polygon2
import app.io.getBlobColumn
import app.io.getBooleanColumn
import app.io.getDoubleColumn
import app.io.getLongColumn
import app.io.getStringColumn
import app.map4.ExtAttributeField
import app.map4.ColumnType
import crs.ProjectionUtils
import mil.nga.proj.ProjectionFactory
import org.locationtech.proj4j.ProjCoordinate
import java.io.File

class GpkgLayerTable(val layer: ExternalLayer) {
    val file = File(layer.fullPath)
    /**
     * Starts null, and nothing in this class opens or assigns it.
     */
    var database: SQLiteDatabase? = null
    val featureBuffer = ArrayList<String>()
    val columnBuffer = ArrayList<GpkgGeometryTableDefinition>()
    val indexBuffer = ArrayList<GpkgSrs>()

    companion object {
        fun parseColumn(
            name: String,
            type: String,
            autoIncrement: Boolean,
            pk: Boolean
        ): ExtAttributeField {
            var columnType = type
            var len = -1
            // Only the base name before '(' is matched later, so "DECIMAL(10,2)" gives len -1
            // because "10,2" is not an int, and type DECIMAL.
            if (columnType.contains("(")) {
                // length is the number between the parentheses, e.g. VARCHAR(50)
                len = columnType.substring(columnType.indexOf('(') + 1, columnType.indexOf(')'))
                    .toIntOrNull() ?: -1
                columnType = columnType.substring(0, columnType.indexOf('('))
            }
            // Uppercasing after the size is stripped makes the match case-insensitive:
            // "varchar(50)" yields len 50 and TEXT.
            columnType = columnType.uppercase()
            // Any unlisted name falls back to TEXT, including "VARCHAR (50)", whose base keeps a
            // trailing space; BOOLEAN maps to REAL, so ColumnType.BOOLEAN never comes out of here.
            val ct = when (columnType) {
                "VARCHAR" -> ColumnType.TEXT
                "NVARCHAR" -> ColumnType.TEXT
                "NCHAR" -> ColumnType.TEXT
                "CHARACTER" -> ColumnType.TEXT
                "VARYING CHARACTER" -> ColumnType.TEXT
                "NATIVE CHARACTER" -> ColumnType.TEXT
                "CLOB" -> ColumnType.TEXT

                "INT" -> ColumnType.INTEGER
                "TINYINT" -> ColumnType.INTEGER
                "SMALLINT" -> ColumnType.INTEGER
                "MEDIUMINT" -> ColumnType.INTEGER
                "BIGINT" -> ColumnType.INTEGER
                "UNSIGNED BIG INT" -> ColumnType.INTEGER
                "INT2" -> ColumnType.INTEGER
                "INT8" -> ColumnType.INTEGER

                "NUMERIC" -> ColumnType.REAL
                "DOUBLE" -> ColumnType.REAL
                "DOUBLE PRECISION" -> ColumnType.REAL
                "FLOAT" -> ColumnType.REAL
                "BOOLEAN" -> ColumnType.REAL

                "DATE" -> ColumnType.DATE
                "DATETIME" -> ColumnType.DATETIME
                "BLOB" -> ColumnType.BLOB
                "TEXT" -> ColumnType.TEXT
                "INTEGER" -> ColumnType.INTEGER
                "REAL" -> ColumnType.REAL
                "DECIMAL" -> ColumnType.REAL

                else -> ColumnType.TEXT
            }
            // The fourth argument is true only for auto-increment columns that resolved to
            // INTEGER, while the declared pk flag is passed through unchanged as the fifth.
            val pkLocal = autoIncrement && ct == ColumnType.INTEGER
            return ExtAttributeField(name, ct, len, pkLocal, pk)

//TEXT       (includes VARCHAR, NVARCHAR, NCHAR, CHARACTER, VARYING CHARACTER, NATIVE CHARACTER, CLOB)
//INTEGER	 (includes INT, TINYINT,SMALLINT, MEDIUMINT, BIGINT, UNSIGNED BIG INT, INT2 and INT8)
//REAL	     (includes NUMERIC, DECIMAL, DOUBLE, DOUBLE PRECISION, FLOAT and BOOLEAN)
//DATETIME
//DATE
//BLOB
        }

        // Returns one value per field in the same order as fields, reading each column by name
        // with the getter that matches its ColumnType, so the result lines up index by index with
        // the field list.
        fun readValues(cursor: Cursor, fields: ArrayList<ExtAttributeField>): ArrayList<Any?> {
            val ret: ArrayList<Any?> = arrayListOf()
            for (f in fields) {
                val fname = f.name
                when (f.dataType) {
                    ColumnType.INTEGER -> ret.add(cursor.getLongColumn(fname))
                    ColumnType.REAL -> ret.add(cursor.getDoubleColumn(fname))
                    ColumnType.TEXT -> ret.add(cursor.getStringColumn(fname))
                    ColumnType.DATE -> ret.add(cursor.getStringColumn(fname))
                    ColumnType.DATETIME -> ret.add(cursor.getStringColumn(fname))
                    ColumnType.BLOB -> ret.add(cursor.getBlobColumn(fname))
                    ColumnType.BOOLEAN -> ret.add(cursor.getBooleanColumn(fname))
                }
            }
            return ret
        }

        // Overwrites the coordinates of the given geometries in place and returns nothing.
        fun reprojectFeatures(features: ArrayList<Geometry>, srs: GpkgSrs) {
            // All points are gathered first so one transformation serves every geometry; a
            // geometry of any other type adds no points and is left unchanged.
            val points = arrayListOf<Point>()
            for (f in features) {
                when (f) {
                    is Point -> {
                        points.add(f)
                    }
                    is LineString -> {
                        for (p1 in f.parts)
                            for (p2 in p1)
                                points.add(p2)
                    }
                    is Polygon2 -> {
                        for (p1 in f.rings)
                            for (p2 in p1)
                                points.add(p2)

                        // Hole points are reprojected along with the ring points, so holes stay in
                        // the same coordinate system as their rings.
                        for (p1 in f.holes)
                            for (p2 in p1)
                                points.add(p2)
                    }
                    is PointGeometry -> {
                        for (p in f.points) {
                            points.add(p)
                        }
                    }
                }
            }

            // The source key joins authority and code, e.g. authority "EPSG" with code 3857 gives
            // "EPSG:3857"; the target is ProjectionUtils.WGS84.
            val fromProjection = ProjectionFactory.getProjection("${srs.authority}:${srs.code}")
            val toProjection = fromProjection.getTransformation(ProjectionUtils.WGS84)
            for (pt in points) {
                // Only x and y go into the transform and are written back onto the same Point
                // object.
                val res = toProjection.transform(ProjCoordinate(pt.x, pt.y))
                pt.x = res.x
                pt.y = res.y
            }
        }
    }
}
