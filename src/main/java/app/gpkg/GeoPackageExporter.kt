/*
 * Writes a project's map data into a new SQLite GeoPackage file in the export directory and
 * returns that file, or null when building the schema fails. export first creates the GeoPackage
 * metadata tables and views and the WGS 84 reference row. It then runs fixed passes: one table per
 * non-empty feature layer, then optional Photos, Tracks and TrackPoints tables, and last a plain
 * ProjectAttributes table. Each geometry table gets a gpkg_contents row with its lon/lat extent
 * and a gpkg_geometry_columns row, and its rows go in inside one transaction. pointGeometry,
 * lineGeometry and polygonGeometry encode vertices as binary blobs with three coordinates each,
 * and all helpers write through the database field that export opens and closes.
 */
package app.gpkg

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import app.callbacks.StorageDirs
import app.callbacks.UnitFormatter
import app.codec.ByteWriter
import app.data.model.TrackPoint
import app.db.AttributeType
import app.db.GeometryType
import app.export.BaseExporter
import app.export.DataExportSettings
import app.export.MapFeature
import app.io.deleteFile
import app.util.DisplayScale
import geodesy.GeodesicUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * GeoPackage writer.
 *
 * Exports each feature layer into its own table and, depending on the settings,
 * photos, track lines, track points and project attributes into additional tables.
 */
class GeoPackageExporter(settings: DataExportSettings) : BaseExporter(settings) {

    /**
     * Assigned at the start of export; every helper writes through it, so none of them may run
     * before export opens the file or after it closes it.
     */
    private lateinit var database: SQLiteDatabase
    /**
     * Stored as the definition of the single gpkg_spatial_ref_sys row, srs_id 4326, which every
     * geometry table and every blob in the file refers to.
     */
    private val srsWkt = """GEOGCS["WGS 84",DATUM["WGS_1984",SPHEROID["WGS 84",6378137,298.257223563,AUTHORITY["EPSG","7030"]],AUTHORITY["EPSG","6326"]],PRIMEM["Greenwich",0,AUTHORITY["EPSG","8901"]],UNIT["degree",0.01745329251994328,AUTHORITY["EPSG","9122"]],AUTHORITY["EPSG","4326"]]"""
    /**
     * Names of tables already written in this export: raw layer names plus the fixed names Photos,
     * Tracks, TrackPoints and ProjectAttributes. Only the layer-name clash check reads it.
     */
    private val tableNames = ArrayList<String>()

    /**
     * Returns the finished file, or null when creating the schema fails; the passes after that try
     * block are outside it, so their exceptions are not caught here.
     */
    override fun export(): File? {
        // Runs before the file is touched; the passes below read inherited project data such as
        // mapPhotos, mapTracks and labels.
        readProject()

        val targetFile = File(StorageDirs.exportDir, "${settings.exportName}.gpkg")
        // Removing an earlier export with the same name makes the open below start from an empty
        // file, since the CREATE statements carry no IF NOT EXISTS and would fail on an existing
        // schema.
        deleteFile(targetFile)

        try {
            database = SQLiteDatabase.openOrCreateDatabase(targetFile, null)

            // Disable WAL and switch to a rollback journal.
            database.disableWriteAheadLogging()
            // In DELETE journal mode no separate -wal file is kept beside the database, so the
            // single .gpkg file holds everything once closed; the returned cursor is only closed,
            // never read.
            var cursor = database.rawQuery("PRAGMA journal_mode=DELETE", null)
            cursor.close()

            // creating metadata tables
            var query = """CREATE TABLE gpkg_contents ( table_name TEXT Not NULL PRIMARY KEY,
            data_type TEXT Not NULL, identifier TEXT UNIQUE, description TEXT Default '',
            last_change DATETIME NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ','now')),
            min_x DOUBLE, min_y DOUBLE, max_x DOUBLE, max_y DOUBLE, srs_id INTEGER,
            CONSTRAINT fk_gc_r_srs_id FOREIGN KEY (srs_id) REFERENCES
            gpkg_spatial_ref_sys(srs_id) );""".replace(Regex("\n\\s*"), " ")
            // Each multi-line statement is flattened first by replacing every newline and its
            // indentation with one space. gpkg_contents gets one row per geometry table from
            // insertGeometryContents, holding its extent and srs_id.
            database.execSQL(query)

            // One row per geometry table naming its geom column and type name;
            // insertGeometryColumn fills it with z = 1 and m = 0.
            query = """CREATE TABLE gpkg_geometry_columns ( table_name TEXT NOT NULL,
            column_name TEXT NOT NULL,
            geometry_type_name TEXT NOT NULL, srs_id INTEGER NOT NULL, z TINYINT NOT NULL, m
            TINYINT NOT NULL, CONSTRAINT pk_geom_cols PRIMARY KEY (table_name, column_name),
            CONSTRAINT uk_gc_table_name UNIQUE (table_name), CONSTRAINT fk_gc_tn FOREIGN KEY
            (table_name) REFERENCES gpkg_contents(table_name), CONSTRAINT fk_gc_srs FOREIGN KEY
            (srs_id) REFERENCES gpkg_spatial_ref_sys (srs_id) );""".replace(Regex("\n\\s*"), " ")
            database.execSQL(query)

            // Holds the only reference system row, which insertSpatialRefSys adds at the end of
            // this setup.
            query = """CREATE TABLE gpkg_spatial_ref_sys ( srs_name TEXT NOT NULL, srs_id INTEGER
            NOT NULL PRIMARY KEY, organization TEXT NOT NULL, organization_coordsys_id INTEGER NOT
            NULL, definition TEXT NOT NULL, description TEXT );""".replace(Regex("\n\\s*"), " ")
            database.execSQL(query)

            // The view maps type names to numbers and computes coord_dimension as 2 plus one each
            // for a z or m flag of 1 or 2. With the z = 1, m = 0 written here, a POLYGON table
            // reads as geometry_type 3 and coord_dimension 3.
            query = """CREATE VIEW geometry_columns AS SELECT table_name AS f_table_name,
            column_name AS f_geometry_column, (CASE geometry_type_name WHEN 'GEOMETRY' THEN 0 WHEN
            'POINT' THEN 1 WHEN 'LINESTRING' THEN 2 WHEN 'POLYGON' THEN 3 WHEN 'MULTIPOINT' THEN 4
            WHEN 'MULTILINESTRING' THEN 5 WHEN 'MULTIPOLYGON' THEN 6 WHEN
            'GEOMETRYCOLLECTION' THEN 7 WHEN 'CIRCULARSTRING' THEN 8 WHEN 'COMPOUNDCURVE' THEN 9
            WHEN 'CURVEPOLYGON' THEN 10 WHEN 'MULTICURVE' THEN 11 WHEN 'MULTISURFACE' THEN 12 WHEN
            'CURVE' THEN 13 WHEN 'SURFACE' THEN 14 WHEN 'POLYHEDRALSURFACE' THEN 15 WHEN 'TIN'
             THEN 16 WHEN 'TRIANGLE' THEN 17 ELSE 0 END) AS geometry_type, 2 + (CASE z WHEN 1 THEN
            1 WHEN 2 THEN 1 ELSE 0 END) + (CASE m WHEN 1 THEN 1 WHEN 2 THEN 1 ELSE 0 END) AS
            coord_dimension, srs_id AS srid FROM gpkg_geometry_columns;""".replace(Regex("\n\\s*"), " ")
            database.execSQL(query)

            query = "CREATE VIEW spatial_ref_sys AS SELECT srs_id AS srid, organization AS" +
                    " auth_name, organization_coordsys_id AS auth_srid, definition AS srtext FROM" +
                    " gpkg_spatial_ref_sys;"
            database.execSQL(query)

            // This and the views around it expose the reference system and geometry column tables
            // under other column names; here type names get a prefix, so POINT reads as ST_POINT.
            query = "CREATE VIEW st_geometry_columns AS SELECT table_name, column_name, 'ST_' ||" +
                    " geometry_type_name AS geometry_type_name, g.srs_id, srs_name FROM" +
                    " gpkg_geometry_columns as g JOIN gpkg_spatial_ref_sys AS s WHERE g.srs_id =" +
                    " s.srs_id;"
            database.execSQL(query)

            query = "CREATE VIEW st_spatial_ref_sys AS SELECT srs_name, srs_id, organization," +
                    " organization_coordsys_id, definition, description FROM gpkg_spatial_ref_sys;"
            database.execSQL(query)

            // Runs last in the setup, so the srs_id 4326 row is present before any contents row,
            // column row or blob refers to it.
            insertSpatialRefSys(srsWkt)
        } catch (ex: Exception) {
            // A failure anywhere in the setup deletes the partial file and reports null instead of
            // handing back an incomplete package.
            ex.printStackTrace()
            deleteFile(targetFile)
            return null
        }

        // Pass 1: export each feature layer into its own table.
        for (batch in filterLayers()) {
            // Geometry extents of this layer for gpkg_contents.
            var minLat = 90.0
            // The bounds start inverted, so the first point sets both min and max. Points at lat
            // 10 and 12 leave minLat 10 and maxLat 12. Longitude becomes x and latitude y in
            // gpkg_contents.
            var maxLat = -90.0
            var minLon = 180.0
            var maxLon = -180.0

            val attributeFields = batch.attributeFields
            val layer = batch.layer
            val layerFeatures = batch.features
            // An empty layer gets no table and no metadata rows, and its name never enters
            // tableNames.
            if (layerFeatures.isEmpty()) continue

            val layerName = layer.name
            val layerType = layer.geometryType
            Log.i("GPKG", "Export Layer $layerName")

            // Every point of every feature widens the extent, including features skipped further
            // down for having too few vertices.
            for (feature in layerFeatures) {
                for (point in feature.points) {
                    minLat = min(minLat, point.lat)
                    maxLat = max(maxLat, point.lat)
                    minLon = min(minLon, point.lon)
                    maxLon = max(maxLon, point.lon)
                }
            }

            // This type name goes into gpkg_geometry_columns; the column type in CREATE TABLE is
            // picked the same way a few lines below.
            val geomTypeName = when (layerType) {
                GeometryType.Point -> "POINT"
                GeometryType.Line -> "LINESTRING"
                GeometryType.Polygon -> "POLYGON"
            }

            // Names are compared after sanitizing, against layers already written: two layers
            // named "Trees" become Trees and Trees_1, a third Trees_2. Only layer tables exist
            // when this runs, so the fixed tables added later are counted by name when enabled.
            var tableName = sanitizeAttributeName(layerName)
            var counter = 0
            for (name in tableNames) {
                val nameNew = sanitizeAttributeName(name)
                if (nameNew == tableName) {
                    counter++
                }
            }
            if (settings.exportPhotoPoints && mapPhotos.isNotEmpty() && tableName.equals("Photos", true)) counter++
            if (settings.exportTrackLines && mapTracks.isNotEmpty() && tableName.equals("Tracks", true)) counter++
            if (settings.exportTrackPoints && mapTracks.isNotEmpty() && tableName.equals("TrackPoints", true)) counter++
            if (counter > 0) {
                tableName = "${tableName}_$counter"
            }

            // The metadata rows go in before the table exists. They use the deduplicated table
            // name, while the description keeps the layer's own name.
            insertGeometryContents(
                tableName = tableName,
                identifier = tableName,
                description = layerName,
                time = System.currentTimeMillis(),
                minX = minLon,
                minY = minLat,
                maxX = maxLon,
                maxY = maxLat
            )
            insertGeometryColumn(tableName, geomTypeName)

            val sqliteGeomType = when (layerType) {
                GeometryType.Point -> "POINT"
                GeometryType.Line -> "LINESTRING"
                GeometryType.Polygon -> "POLYGON"
            }

            // Fixed columns come first so the attribute loop can detect clashes with them. SQLite
            // fills ID, the blob fills geom, and toContentValues fills the rest.
            val columns = ArrayList<GpkgTableColumn>()
            columns.add(GpkgTableColumn("ID", "ID", "INTEGER PRIMARY KEY AUTOINCREMENT"))
            columns.add(GpkgTableColumn("UUID", "UUID", "TEXT"))
            columns.add(GpkgTableColumn("FID", "FID", "TEXT"))
            columns.add(GpkgTableColumn("geom", "geom", sqliteGeomType))
            columns.add(GpkgTableColumn("description", "description", "TEXT"))

            // These per-type columns carry the same names as the keys toContentValues puts for
            // that layer type, so the two must be changed together.
            when (layerType) {
                GeometryType.Point -> {
                    columns.add(GpkgTableColumn("latitude", "latitude", "REAL"))
                    columns.add(GpkgTableColumn("longitude", "longitude", "REAL"))
                    columns.add(GpkgTableColumn("elevation", "elevation", "REAL"))
                    columns.add(GpkgTableColumn("ortho_ht", "ortho_ht", "REAL"))
                    columns.add(GpkgTableColumn("time", "time", "TEXT"))
                    columns.add(GpkgTableColumn("fix_id", "fix_id", "INTEGER"))
                    columns.add(GpkgTableColumn("h_accuracy", "h_accuracy", "REAL"))
                    columns.add(GpkgTableColumn("v_accuracy", "v_accuracy", "REAL"))
                    columns.add(GpkgTableColumn("speed", "speed", "REAL"))
                    columns.add(GpkgTableColumn("bearing", "bearing", "REAL"))
                }

                GeometryType.Line -> {
                    columns.add(GpkgTableColumn("length", "length", "REAL"))
                }

                GeometryType.Polygon -> {
                    columns.add(GpkgTableColumn("area", "area", "REAL"))
                    columns.add(GpkgTableColumn("perimeter", "perimeter", "REAL"))
                }
            }

            for (field in attributeFields) {
                val dataType = field.dataType
                val attrName = field.fieldName

                // A media field holds the file's bytes when exportMediaFiles is set and its stored
                // path text otherwise; the insert loop below follows the same rule.
                val sqLiteType = when (dataType) {
                    AttributeType.Text,
                    AttributeType.Options,
                    AttributeType.Checklist -> "TEXT"

                    AttributeType.Numeric -> "REAL"

                    AttributeType.Video,
                    AttributeType.Photo,
                    AttributeType.Audio -> {
                        if (settings.exportMediaFiles) "BLOB" else "TEXT"
                    }
                }

                // Clashes are counted by sanitized name against every column so far, fixed or
                // attribute. A second attribute named Depth becomes Depth_1 and a third Depth_2;
                // an attribute that sanitizes to description gets description_1.
                var colName = sanitizeAttributeName(attrName)
                var colCounter = 0
                for (col in columns) {
                    val existingName = sanitizeAttributeName(col.fieldName)
                    if (existingName == colName) {
                        colCounter++
                    }
                }
                if (colCounter > 0) {
                    colName = "${colName}_$colCounter"
                }

                // Keeps the attribute's own name as fieldName so the insert loop can find this
                // column again by attribute name.
                columns.add(GpkgTableColumn(attrName, colName, sqLiteType))
            }

            val colDefs = columns.map { "${it.colName} ${it.dataType}" }
            // The table and column names are spliced straight into the SQL text, which is why only
            // their sanitized and deduplicated forms are used here.
            val query = "CREATE TABLE $tableName(${colDefs.joinToString(", ")})"
            database.execSQL(query)
            // The raw layer name is stored; the clash check sanitizes it again before comparing.
            tableNames.add(layerName)

            // All feature rows of this layer share one transaction, and endTransaction in the
            // finally block rolls it back if an exception escapes before setTransactionSuccessful.
            database.beginTransaction()
            try {
                for (feature in layerFeatures) {
                    val points = feature.points
                    if (points.isEmpty()) continue
                    // Lines need at least two vertices and polygons at least three. Shorter
                    // features are left out of the table but were still counted in the extent
                    // above.
                    if (layerType == GeometryType.Line && points.size < 2) continue
                    if (layerType == GeometryType.Polygon && points.size < 3) continue

                    // A point feature uses only its first vertex; polygon vertices are passed open
                    // and the encoder closes the ring.
                    val geom = when (layerType) {
                        GeometryType.Point -> pointGeometry(points.first())
                        GeometryType.Line -> lineGeometry(points)
                        GeometryType.Polygon -> polygonGeometry(points)
                    }

                    // toContentValues returns null only for an empty point list, which the checks
                    // above already exclude.
                    val values = toContentValues(feature, layerType) ?: continue
                    values.put("geom", geom)

                    val attributes = feature.attributeValues
                    for (field in attributeFields) {
                        // Finds the column by the attribute's own name; a field with no column is
                        // skipped.
                        val col = columns.lastOrNull { it.fieldName == field.fieldName } ?: continue
                        val colName = col.colName

                        // Values are matched to fields by field uuid, and a feature with no value
                        // for a field leaves that column NULL.
                        val value = attributes.firstOrNull { it.fieldId == field.uuid }
                        if (value == null) continue

                        if (field.dataType.isMedia()) {
                            if (settings.exportMediaFiles) {
                                try {
                                    // Media paths are resolved against projectFile. A missing file
                                    // or a directory leaves the column NULL, and read errors are
                                    // printed and skipped, so the feature row is still inserted.
                                    val mediaFile = File(projectFile, value.value)
                                    if (mediaFile.exists() && !mediaFile.isDirectory) {
                                        values.put(colName, mediaFile.readBytes())
                                    }
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }
                            } else {
                                values.put(colName, value.value)
                            }
                        } else {
                            val attrValue = value.value
                            if (field.dataType == AttributeType.Numeric) {
                                // Numeric text is trimmed and parsed: " 12.5 " is stored as 12.5,
                                // and text that does not parse is stored as NULL.
                                values.put(colName, attrValue.trim().toDoubleOrNull())
                            } else {
                                values.put(colName, attrValue.trim())
                            }
                        }
                    }

                    database.insert(tableName, null, values)
                }

                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }

        // Pass 2: export all photos into one additional point layer.
        if (settings.exportPhotoPoints) {
            // All photos share one Photos table, and its extent comes from each photo's single
            // position.
            val allPhotos = mapPhotos
            if (allPhotos.isNotEmpty()) {
                var minLat = 90.0
                var maxLat = -90.0
                var minLon = 180.0
                var maxLon = -180.0
                for (photo in allPhotos) {
                    val pos = photo.point
                    minLat = min(minLat, pos.lat)
                    maxLat = max(maxLat, pos.lat)
                    minLon = min(minLon, pos.lon)
                    maxLon = max(maxLon, pos.lon)
                }

                val columns = ArrayList<String>()
                columns.add("ID INTEGER PRIMARY KEY AUTOINCREMENT")
                columns.add("UUID TEXT")
                columns.add("geom POINT")
                columns.add("latitude REAL")
                columns.add("longitude REAL")
                columns.add("elevation REAL")
                columns.add("time TEXT")
                columns.add("remarks TEXT")
                columns.add("photo BLOB")

                insertGeometryContents(
                    tableName = "Photos",
                    identifier = "Photos",
                    description = "From SW Maps",
                    time = System.currentTimeMillis(),
                    minX = minLon,
                    minY = minLat,
                    maxX = maxLon,
                    maxY = maxLat
                )
                insertGeometryColumn("Photos", "POINT")

                val query = "CREATE TABLE Photos(${columns.joinToString(", ")})"
                database.execSQL(query)
                tableNames.add("Photos")

                database.beginTransaction()
                try {
                    for (photo in allPhotos) {
                        val pos = photo.point
                        // Encoded like point features, with lon, lat and elv as the three
                        // coordinates.
                        val geometry = pointGeometry(pos)
                        val values = ContentValues().apply {
                            put("UUID", photo.photo.uuid)
                            put("geom", geometry)
                            put("latitude", pos.lat)
                            put("longitude", pos.lon)
                            put("elevation", pos.elv)
                            put("time", UnitFormatter.formatTimestamp(pos.time))
                            put("remarks", photo.photo.remarks.trim())
                            // The image file is embedded whatever exportMediaFiles says. A missing
                            // file leaves photo NULL, and read errors are printed without dropping
                            // the row.
                            try {
                                val mediaFile = File(projectFile, photo.photo.photoPath)
                                if (mediaFile.exists() && !mediaFile.isDirectory) {
                                    put("photo", mediaFile.readBytes())
                                }
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                        }
                        database.insert("Photos", null, values)
                    }
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
            }
        }

        // Pass 3: export track lines.
        if (settings.exportTrackLines) {
            val allTracks = mapTracks
            if (allTracks.isNotEmpty()) {
                var minLat = 90.0
                var maxLat = -90.0
                var minLon = 180.0
                var maxLon = -180.0
                for (fullTrack in allTracks) {
                    for (point in fullTrack.points) {
                        minLat = min(minLat, point.lat)
                        maxLat = max(maxLat, point.lat)
                        minLon = min(minLon, point.lon)
                        maxLon = max(maxLon, point.lon)
                    }
                }

                val columns = ArrayList<String>()
                columns.add("ID INTEGER PRIMARY KEY AUTOINCREMENT")
                columns.add("UUID TEXT")
                columns.add("name TEXT")
                columns.add("geom LINESTRING")
                columns.add("length NUMBER")
                columns.add("remarks TEXT")
                columns.add("start_time TEXT")
                columns.add("end_time TEXT")

                insertGeometryContents(
                    tableName = "Tracks",
                    identifier = "Tracks",
                    description = "From SW Maps",
                    time = System.currentTimeMillis(),
                    minX = minLon,
                    minY = minLat,
                    maxX = maxLon,
                    maxY = maxLat
                )
                insertGeometryColumn("Tracks", "LINESTRING")

                val query = "CREATE TABLE Tracks(${columns.joinToString(", ")})"
                database.execSQL(query)
                tableNames.add("Tracks")

                database.beginTransaction()
                try {
                    for (fullTrack in allTracks) {
                        val points = fullTrack.points
                        val track = fullTrack.track
                        // Only tracks with no points are skipped, so a track with one point still
                        // gets a LINESTRING with a single vertex.
                        if (points.isEmpty()) continue

                        val geometry = lineGeometry(points)
                        // The length is GeodesicUtils.pathLength over the vertices in order and is
                        // stored unrounded. The start and end times come from the first and last
                        // points.
                        val length = GeodesicUtils.pathLength(points.map { it.toLatLng() })

                        val values = ContentValues().apply {
                            put("UUID", track.uuid)
                            put("name", track.name)
                            put("geom", geometry)
                            put("length", length)
                            put("start_time", UnitFormatter.formatTimestamp(points.first().time))
                            put("end_time", UnitFormatter.formatTimestamp(points.last().time))
                            put("remarks", track.remarks.trim())
                        }
                        database.insert("Tracks", null, values)
                    }

                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
            }
        }

        // Pass 4: optional raw track points.
        if (settings.exportTrackPoints) {
            // writeTrackPoints returns early when there are no tracks, so the TrackPoints table
            // exists only when there is track data.
            writeTrackPoints()
        }

        // Pass 5: project attributes metadata table.
        if (labels.isNotEmpty()) {
            // Created only when labels is non-empty. It gets no gpkg_contents or geometry column
            // row, so it is a plain SQLite table inside the package.
            val columns = ArrayList<String>()
            columns.add("ID INTEGER PRIMARY KEY AUTOINCREMENT")
            columns.add("attribute_name TEXT")
            columns.add("attribute_value TEXT")

            val query = "CREATE TABLE ProjectAttributes(${columns.joinToString(", ")})"
            database.execSQL(query)
            tableNames.add("ProjectAttributes")

            // Label rows go in first, each with its name and value trimmed.
            for (label in labels) {
                val attrs = ContentValues().apply {
                    put("attribute_name", label.name.trim())
                    put("attribute_value", label.value.trim())
                }
                database.insert("ProjectAttributes", null, attrs)
            }

            // Then one row per key of attributeValuesByItem, with the trimmed value, or an empty
            // string when the value is null.
            for (key in attributeValuesByItem.keys) {
                val attrs = ContentValues().apply {
                    put("attribute_name", key)
                    put("attribute_value", attributeValuesByItem[key]?.trim() ?: "")
                }
                database.insert("ProjectAttributes", null, attrs)
            }
        }

        // Closed before returning, so no open handle remains on the file given to the caller.
        database.close()

        return targetFile
    }

    /**
     * Inserts the required GeoPackage contents row.
     */
    private fun insertGeometryContents(
        tableName: String,
        identifier: String,
        description: String,
        time: Long,
        minX: Double,
        minY: Double,
        maxX: Double,
        maxY: Double
    ) {
        // Builds date, a literal T, time with milliseconds and a literal Z, the same shape as the
        // table's strftime default. Both formatters are created fresh on each call.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
        val timestamp = "${dateFormat.format(time)}T${timeFormat.format(time)}Z"

        val contentsValue = ContentValues().apply {
            put("table_name", tableName)
            put("data_type", "features")
            put("identifier", identifier)
            put("description", description)
            put("last_change", timestamp)
            put("min_x", minX)
            put("min_y", minY)
            put("max_x", maxX)
            put("max_y", maxY)
            // Ties each contents row to the single reference system row inserted during setup.
            put("srs_id", 4326)
        }

        database.insert("gpkg_contents", null, contentsValue)
    }

    /**
     * Registers the geometry column metadata for a layer table.
     */
    private fun insertGeometryColumn(tableName: String, geomTypeName: String) {
        // z = 1 declares the three-coordinate geometries the encoders write, and m = 0 declares no
        // measure; together they give the coord_dimension of 3 in the geometry_columns view.
        val colValue = ContentValues().apply {
            put("table_name", tableName)
            put("column_name", "geom")
            put("geometry_type_name", geomTypeName)
            put("srs_id", 4326)
            put("z", 1.toByte())
            put("m", 0.toByte())
        }

        database.insert("gpkg_geometry_columns", null, colValue)
    }

    /**
     * Inserts WGS84 SRS metadata.
     */
    private fun insertSpatialRefSys(definition: String) {
        // Called once per export. srs_id is the table's primary key, so a second row with 4326
        // would conflict.
        val srsValue = ContentValues().apply {
            put("srs_name", "WGS 84 geodetic")
            put("srs_id", 4326)
            put("organization", "EPSG")
            put("organization_coordsys_id", 4326)
            put("definition", definition)
            put("description", "")
        }

        database.insert("gpkg_spatial_ref_sys", null, srsValue)
    }

    /**
     * Writes raw track points to a dedicated point layer when requested.
     */
    private fun writeTrackPoints() {
        val trackEntities = mapTracks
        // Without tracks nothing is created, not even the metadata rows.
        if (trackEntities.isEmpty()) return

        var minLat = 90.0
        var maxLat = -90.0
        var minLon = 180.0
        var maxLon = -180.0
        for (entry in trackEntities) {
            for (point in entry.points) {
                minLat = min(minLat, point.lat)
                maxLat = max(maxLat, point.lat)
                minLon = min(minLon, point.lon)
                maxLon = max(maxLon, point.lon)
            }
        }

        val columns = ArrayList<String>()
        columns.add("ID INTEGER PRIMARY KEY AUTOINCREMENT")
        columns.add("TRK_UUID TEXT")
        columns.add("name TEXT")
        columns.add("geom POINT")
        columns.add("latitude REAL")
        columns.add("longitude REAL")
        columns.add("elevation REAL")
        columns.add("ortho_ht REAL")
        columns.add("time TEXT")
        columns.add("fix_id INTEGER")
        columns.add("h_accuracy REAL")
        columns.add("v_accuracy REAL")
        columns.add("speed REAL")
        columns.add("bearing REAL")

        insertGeometryContents(
            tableName = "TrackPoints",
            identifier = "TrackPoints",
            description = "From SW Maps",
            time = System.currentTimeMillis(),
            minX = minLon,
            minY = minLat,
            maxX = maxLon,
            maxY = maxLat
        )
        insertGeometryColumn("TrackPoints", "POINT")

        val query = "CREATE TABLE TrackPoints(${columns.joinToString(", ")})"
        database.execSQL(query)
        tableNames.add("TrackPoints")

        database.beginTransaction()
        try {
            for (fullTrack in trackEntities) {
                val trackPoints = fullTrack.points
                val fullData = fullTrack.track
                // Writes one row per recorded point, with TRK_UUID and name repeated from its
                // track so the points can be grouped back by track; a track with n points gives n
                // rows.
                for (point in trackPoints) {
                    val values = ContentValues()
                    val geometry = pointGeometry(point)
                    values.put("TRK_UUID", fullData.uuid)
                    values.put("name", fullData.name)
                    values.put("geom", geometry)
                    // Coordinates go to DisplayScale.round with 9 and the other measures with 3,
                    // the same arguments toContentValues uses for point features.
                    values.put("latitude", DisplayScale.round(point.lat, 9))
                    values.put("longitude", DisplayScale.round(point.lon, 9))
                    values.put("elevation", DisplayScale.round(point.elv, 3))
                    values.put("ortho_ht", DisplayScale.round(point.orthoHeight, 3))
                    values.put("time", UnitFormatter.formatTimestamp(point.time))
                    values.put("fix_id", point.fixQuality)
                    values.put("h_accuracy", DisplayScale.round(point.accuracyH, 3))
                    values.put("v_accuracy", DisplayScale.round(point.accuracyV, 3))
                    values.put("speed", DisplayScale.round(point.speed, 3))
                    values.put("bearing", DisplayScale.round(point.bearing, 3))

                    database.insert("TrackPoints", null, values)
                }
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Builds the non-geometry values of one layer row, with keys matching the fixed columns
     * created for that layer type. Returns null when the feature has no points.
     */
    private fun toContentValues(item: MapFeature, layerType: GeometryType): ContentValues? {
        val values = ContentValues()
        val feature = item.feature
        values.put("UUID", feature.uuid)
        val name = feature.name
        values.put("description", feature.remarks)
        val points = item.points

        if (points.isEmpty()) {
            return null
        }

        when (layerType) {
            GeometryType.Point -> {
                val pos = points.first()
                // Point rows take FID from the feature's rowId, while line and polygon rows below
                // use the feature name.
                values.put("FID", feature.rowId)
                values.put("latitude", DisplayScale.round(pos.lat, 9))
                values.put("longitude", DisplayScale.round(pos.lon, 9))
                values.put("elevation", DisplayScale.round(pos.elv, 3))
                values.put("ortho_ht", DisplayScale.round(pos.orthoHeight, 3))
                values.put("time", UnitFormatter.formatTimestamp(pos.time))
                values.put("fix_id", pos.fixQuality)
                values.put("h_accuracy", DisplayScale.round(pos.accuracyH, 3))
                values.put("v_accuracy", DisplayScale.round(pos.accuracyV, 3))
                values.put("speed", DisplayScale.round(pos.speed, 3))
                values.put("bearing", DisplayScale.round(pos.bearing, 3))
            }

            GeometryType.Line -> {
                // Sums GeodesicUtils.pathLength over the open vertex list and stores the result
                // unrounded.
                val length = GeodesicUtils.pathLength(points.map { it.toLatLng() })
                values.put("FID", name)
                values.put("length", length)
            }

            GeometryType.Polygon -> {
                val latLngList = ArrayList(points.map { it.toLatLng() })
                // Appends the first vertex, so area and perimeter include the closing edge: a
                // four-corner square becomes five points and its perimeter counts all four sides.
                val closedPolygon = ArrayList(latLngList).apply {
                    add(first())
                }
                val area = GeodesicUtils.area(closedPolygon)
                val perimeter = GeodesicUtils.pathLength(closedPolygon)
                values.put("FID", name)
                values.put("area", DisplayScale.round(area, 3))
                values.put("perimeter", DisplayScale.round(perimeter, 3))
            }
        }

        return values
    }

    /**
     * Builds a standard point geometry blob.
     */
    private fun pointGeometry(item: TrackPoint): ByteArray {
        // Layout: the bytes G and P, a version byte and a flags byte, srs_id 4326 as a
        // little-endian int, a marker byte, a little-endian type code, then x, y, z as lon, lat
        // and elv, for 4 + 4 + 1 + 4 + 24 = 37 bytes per point.
        val geomObj = ArrayList<Byte>()

        geomObj.add('G'.code.toByte())
        geomObj.add('P'.code.toByte())
        geomObj.add(0.toByte())
        geomObj.add(1.toByte())

        // The srs_id in the blob matches the 4326 registered for every geom column.
        ByteWriter.writeIntLittleEndian(geomObj, 4326)
        geomObj.add(1.toByte())
        ByteWriter.writeIntLittleEndian(geomObj, 1001)

        ByteWriter.writeDoubleLittleEndian(geomObj, item.lon)
        ByteWriter.writeDoubleLittleEndian(geomObj, item.lat)
        ByteWriter.writeDoubleLittleEndian(geomObj, item.elv)
        return geomObj.toByteArray()
    }

    /**
     * Builds a standard polygon geometry blob.
     */
    private fun polygonGeometry(points: ArrayList<TrackPoint>): ByteArray {
        val geomObj = ArrayList<Byte>()

        geomObj.add('G'.code.toByte())
        geomObj.add('P'.code.toByte())
        geomObj.add(0.toByte())
        geomObj.add(1.toByte())

        ByteWriter.writeIntLittleEndian(geomObj, 4326)
        geomObj.add(1.toByte())
        ByteWriter.writeIntLittleEndian(geomObj, 1003)
        // The ring count is always 1, so these polygons never carry holes. The point count written
        // next must equal the number of vertices the loop emits, the given ones plus the repeated
        // first.
        ByteWriter.writeIntLittleEndian(geomObj, 1)
        ByteWriter.writeIntLittleEndian(geomObj, points.size + 1)

        // Vertices go out in the order given, then the first again to close the ring; a triangle
        // takes 8 + 1 + 4 + 4 + 4 + 4 × 24 = 117 bytes.
        for (pos in points + points.first()) {
            ByteWriter.writeDoubleLittleEndian(geomObj, pos.lon)
            ByteWriter.writeDoubleLittleEndian(geomObj, pos.lat)
            ByteWriter.writeDoubleLittleEndian(geomObj, pos.elv)
        }
        return geomObj.toByteArray()
    }

    /**
     * Builds a standard line geometry blob.
     */
    private fun lineGeometry(points: ArrayList<TrackPoint>): ByteArray {
        val geomObj = ArrayList<Byte>()

        geomObj.add('G'.code.toByte())
        geomObj.add('P'.code.toByte())
        geomObj.add(0.toByte())
        geomObj.add(1.toByte())

        ByteWriter.writeIntLittleEndian(geomObj, 4326)
        geomObj.add(1.toByte())
        ByteWriter.writeIntLittleEndian(geomObj, 1002)
        // The count is followed by each vertex as lon, lat, elv in the given order with no closing
        // point, so a two-point line takes 8 + 1 + 4 + 4 + 2 × 24 = 65 bytes. Feature lines and
        // the Tracks table both use this encoder.
        ByteWriter.writeIntLittleEndian(geomObj, points.size)

        for (pos in points) {
            ByteWriter.writeDoubleLittleEndian(geomObj, pos.lon)
            ByteWriter.writeDoubleLittleEndian(geomObj, pos.lat)
            ByteWriter.writeDoubleLittleEndian(geomObj, pos.elv)
        }
        return geomObj.toByteArray()
    }
}
