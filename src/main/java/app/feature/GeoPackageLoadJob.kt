/*
 * Loads external map data in the background: a GeoJSON layer, a GeoPackage file, or one raster
 * tile, chosen by the integer kind. For GeoJSON, the parsed features become one style table whose
 * columns are the union of all property keys. For GeoPackage, the SQLite file is opened and its
 * SRS rows and geometry-table definitions are read first. Each table's features are then parsed
 * from their geometry blobs, and tables not in EPSG:4326 are reprojected. Both vector paths wrap
 * their tables in a GeomOverlay, add it to the provider's layers, then run SyncLambda on the main
 * dispatcher; the tile path decodes one tile into the renderer's cache and requests a redraw.
 */
package app.feature

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import app.callbacks.TrackRefreshCoroutine
import app.data.model.ExternalLayer
import app.geojson.GeoJsonParser
import app.db.GeometryType
import app.io.getBlobColumn
import app.io.getIntColumn
import app.io.getLongColumn
import app.io.getStringColumn
import app.io.readBlobInChunks
import app.map4.ExtAttributeField
import app.map4.ColumnType
import app.net.call.FeatureBinding
import app.overlay.GeomOverlay
import app.overlay.LayerTableStyles
import app.map3.TileLayerRenderer
import app.context.ProjectHelper
import exif.ExifNode
import gpkg.features.GpkgGeometryTableDefinition
import gpkg.features.GpkgLayerTable
import gpkg.features.GpkgSrs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.drawingview.DrawingView

/**
 * Holds the optional inputs for one job. Kind 0 or 1 needs layer and project, and any other kind
 * needs renderer, tile and view; run dereferences them with !!, so a missing one throws
 * NullPointerException.
 */
class GeoPackageLoadJob(

    private val kind: Int,
    private val layer: ExternalLayer? = null,
    private val project: LayerTileProvider? = null,
    private val renderer: TileLayerRenderer? = null,
    private val tile: MapTile? = null,
    private val view: DrawingView? = null

) {

    /** Dispatches to GeoJSON, GeoPackage, or raw-tile loading based on [kind]. */

    suspend fun run(scope: CoroutineScope) {
        when (kind) {
            0 -> loadGeoJson(layer!!, project!!)
            1 -> loadGeoPackage(layer!!, project!!)
            else -> renderTile(renderer!!, tile!!, view!!)
        }
    }

    /**
     * Builds a single style table from the parser's features, with geometries in styleList and one
     * attribute row per feature in the binding, both in feature order.
     */
    private suspend fun loadGeoJson(layer: ExternalLayer, project: LayerTileProvider) {

        val parser = GeoJsonParser(layer)

        val fTable = parser.features

        for (i in fTable.indices){

            // Each geometry's index is its position, so geometry i pairs with row i of rows built
            // below in the same loop order.
            fTable[i].geometry.index = i
        }

        // primary is used as the column definitions and secondary as the row lists; the casts are
        // unchecked, so a different element type would fail only when an element is used.
        val binding = FeatureBinding(9)
        @Suppress("UNCHECKED_CAST")
        val columns = binding.primary as ArrayList<ExtAttributeField>
        @Suppress("UNCHECKED_CAST")
        val rows = binding.secondary as ArrayList<Any>

        for (f in fTable) {

            val iterator = f.properties.keys()

            while (iterator.hasNext()) {

                val key = iterator.next()

                // Every key becomes a TEXT column whatever its value type, kept in first-seen
                // order; for features with keys {a,b} and {b,c} the columns are a, b, c.
                val def = ExtAttributeField(key, ColumnType.TEXT, 0, false, true)

                val ex = columns.any { it.name == key }

                if (!ex) {

                    columns.add(def)
                }
            }

        }

        for (f in fTable) {

            val list = ArrayList<Any>()

            for (col in columns) {

                // A property a feature lacks is filled with an empty string, so every row has one
                // value per column; with columns a, b, c the feature {b,c} gives ["", b, c].
                if (f.properties.has(col.name)) {

                    list.add(f.properties.get(col.name))

                } else {

                    list.add("")
                }
            }

            rows.add(list)
        }

        // The whole table takes the geometry type of the first feature only; an empty file falls
        // back to Point.
        val type = if (fTable.isNotEmpty()) {

            fTable.first().geometry.getGeometryType()

        } else {

            GeometryType.Point
        }

        val tableBuffer = LayerTableStyles(layer, "", type, true)

        tableBuffer.styleList.addAll(fTable.map { it.geometry })
        tableBuffer.styleBuffer = binding

        val geomOverlay = GeomOverlay(layer, arrayListOf(tableBuffer))

        // Parser error entries are appended to the overlay's polygons list, the same list the
        // GeoPackage path fills with its messages.
        val errs = parser.errors

        geomOverlay.polygons.addAll(errs)

        geomOverlay.rebuildAsync()

        project.layers.add(geomOverlay)

        // Switches to the main thread only after the overlay is in project.layers, so SyncLambda
        // sees the new layer.
        withContext(Dispatchers.Main, SyncLambda(project, 0))
    }

    /**
     * A missing file adds a localized not-found message instead of reading, but an overlay with an
     * empty table list is still built and added.
     */
    private suspend fun loadGeoPackage(
        layer: ExternalLayer,
        project: LayerTileProvider
    ) {

        val tableBufferList = ArrayList<LayerTableStyles>()

        val gpkgFile = GpkgLayerTable(layer)

        if (!gpkgFile.file.exists()) {

            gpkgFile.featureBuffer.add(
                ProjectHelper.getAppContext()
                    .getString(R.string.file_not_found)
            )

        } else {

            readGeoPackage(gpkgFile, layer, tableBufferList)

        }

        val geomOverlay = GeomOverlay(layer, tableBufferList)

        geomOverlay.rebuildAsync()

        geomOverlay.polygons.addAll(gpkgFile.featureBuffer)

        project.layers.add(geomOverlay)

        withContext(
            Dispatchers.Main,
            SyncLambda(project, 1)
        )
    }


    /**
     * Opens the file, fills gpkgFile's SRS and column buffers, then reads each geometry table into
     * tableBufferList; a failure to open or to read SRS or contents returns with no tables added.
     */
    private fun readGeoPackage(

        gpkgFile: GpkgLayerTable,

        layer: ExternalLayer,

        tableBufferList: ArrayList<LayerTableStyles>

    ) {

        val db = try {

            SQLiteDatabase.openOrCreateDatabase(

                gpkgFile.file,

                null
            )

        } catch (e: Exception) {

            e.printStackTrace()

            return
        }

        gpkgFile.database = db

        // ------------------------------------------------------------
        // Read SRS
        // ------------------------------------------------------------

        val srsList = gpkgFile.indexBuffer

        // Buffers live on gpkgFile, so they are cleared first to keep a repeated load from
        // duplicating entries.
        srsList.clear()

        var srsCursor: Cursor? = null

        try {

            srsCursor = db.rawQuery(

                "SELECT * FROM gpkg_spatial_ref_sys;",

                null
            )

            if (srsCursor.moveToFirst()) {

                do {

                    val id = srsCursor.getIntColumn(
                        0,
                        "srs_id"
                    )

                    val name = srsCursor.getStringColumn(
                        "srs_name"
                    )

                    val org = srsCursor.getStringColumn(
                        "organization"
                    )

                    val coordSysId = srsCursor.getIntColumn(
                        0,
                        "organization_coordsys_id"
                    )

                    val definition = srsCursor.getStringColumn(
                        "definition"
                    )

                    val description = srsCursor.getStringColumn(
                        "description"
                    )

                    srsList.add(

                        GpkgSrs(
                            id,
                            name,
                            org,
                            coordSysId,

                            definition,

                            description
                        )
                    )

                } while (srsCursor.moveToNext())
            }

            srsCursor.close()

        } catch (e: Exception) {

            // The safe call covers rawQuery throwing before srsCursor was assigned.
            srsCursor?.close()

            e.printStackTrace()

            return
        }

        // ------------------------------------------------------------
        // Read contents
        // ------------------------------------------------------------

        val contentsList = gpkgFile.columnBuffer

        // Tables are discovered from gpkg_geometry_columns, so only tables registered with a
        // geometry column are read.
        contentsList.clear()

        try {

            val cursor = db.rawQuery(

                "SELECT * FROM gpkg_geometry_columns",

                null
            )

            if (cursor.moveToFirst()) {

                do {

                    val tableName = cursor.getStringColumn(
                        "table_name"
                    )

                    val geomCol = cursor.getStringColumn(
                        "column_name"
                    )

                    val geomType = cursor.getStringColumn(
                        "geometry_type_name"
                    )

                    val srs = cursor.getIntColumn(
                        0,
                        "srs_id"
                    )

                    contentsList.add(

                        GpkgGeometryTableDefinition(

                            tableName,

                            geomCol,

                            geomType,

                            srs,

                            ArrayList()
                        )
                    )

                } while (cursor.moveToNext())
            }

            cursor.close()

            // Attribute columns of each table, without the geometry column
            for (entry in contentsList) {

                val columnCursor = db.rawQuery(

                    "PRAGMA table_info(" + quoteIdentifier(entry.tableName) + ")",

                    null
                )

                if (columnCursor.moveToFirst()) {

                    do {

                        val name = columnCursor.getStringColumn("name")

                        val type = columnCursor.getStringColumn("type")

                        val primaryKey = columnCursor.getIntColumn(0, "pk") != 0

                        val notNull = columnCursor.getIntColumn(0, "notnull") != 0

                        // The geometry column is left out, so attributeColumns holds only plain
                        // columns, and a primary-key column is always treated as not null.
                        if (name != entry.geomColumnName) {

                            entry.attributeColumns.add(

                                GpkgLayerTable.parseColumn(name, type, primaryKey, notNull or primaryKey)
                            )
                        }

                    } while (columnCursor.moveToNext())
                }

                columnCursor.close()
            }

        } catch (e: Exception) {

            e.printStackTrace()

            return
        }

        // A file with no rows in gpkg_spatial_ref_sys yields no tables even when geometry columns
        // were found.
        if (srsList.isEmpty()) return

        // ------------------------------------------------------------
        // Read layers
        // ------------------------------------------------------------

        for (entry in contentsList) {

            // readTable returns null for an unknown geometry type or a failed read; such tables
            // are skipped.
            val layerBuffer = readTable(

                db,

                entry,

                layer,

                srsList,

                gpkgFile
            )

            if (layerBuffer != null) {

                tableBufferList.add(layerBuffer)
            }

        }

        // The database is closed and the field cleared only after every table has been read, since
        // readTable queries it.
        gpkgFile.database?.close()

        gpkgFile.database = null
    }


    /**
     * Reads one geometry table into a LayerTableStyles whose geometries, attribute rows and row
     * ids share positions; returns null for an unrecognized geometry type or on any exception.
     */
    private fun readTable(

        db: SQLiteDatabase,

        gpkgContent: GpkgGeometryTableDefinition,

        layer: ExternalLayer,

        srsList: ArrayList<GpkgSrs>,

        gpkgFile: GpkgLayerTable

    ): LayerTableStyles? {

        val layerName = gpkgContent.tableName

        val geomColumn = gpkgContent.geomColumnName

        Log.e("GPKG", "Read Table $layerName")

        try {

            // gpkgLayers holds table names joined by "||", and a table is selected on exact name
            // match; "roads||rivers" selects roads and rivers but not road.
            val helpers = layer.gpkgLayers.split("||").toList()

            val selected = helpers.contains(layerName)

            // An unrecognized geometry type returns null without adding a message to
            // featureBuffer.
            val geometryType = gpkgContent.getGeometryType()
                ?: return null

            val tableBuffer = LayerTableStyles(

                layer,

                layerName,

                geometryType,

                selected
            )

            val styleTable = tableBuffer.styleList
            @Suppress("UNCHECKED_CAST")
            val styleColumns = tableBuffer.styleBuffer.primary as ArrayList<ExtAttributeField>
            @Suppress("UNCHECKED_CAST")
            val styleRows = tableBuffer.styleBuffer.secondary as ArrayList<Any>
            @Suppress("UNCHECKED_CAST")
            val styleRowIds = tableBuffer.styleBuffer.tertiary as ArrayList<Any>
            styleColumns.clear()
            styleRows.clear()

            styleTable.clear()

            styleColumns.addAll(gpkgContent.attributeColumns)

            // One builder parses every blob of the table; a blob that parses to null is skipped
            // together with its attributes and id, so the three lists stay aligned.
            val builder  = ExifNode()
            builder.name = layerName

            // Features are keyed by the primary key column, or by rowid if there is none
            val idColumn = styleColumns.firstOrNull { it.primaryKey }?.name ?: "rowid"

            // Geometries below 1000000 bytes are read together with the attributes
            val cursor = db.rawQuery(

                "SELECT " + quoteIdentifier(idColumn) + ",* FROM " + quoteIdentifier(layerName) + " WHERE length(" + quoteIdentifier(geomColumn) + ") < 1000000;",

                null
            )

            if (cursor.moveToFirst()) {

                do {

                    val blob = cursor.getBlobColumn(geomColumn)

                    if (blob != null) {

                        val geometry = builder.parse(blob)

                        if (geometry != null) {

                            // Position in styleTable equals the position of the matching entries
                            // in styleRows and styleRowIds.
                            geometry.index = styleTable.size

                            styleTable.add(geometry)

                            styleRows.add(
                                GpkgLayerTable.readValues(cursor, styleColumns)
                            )

                            styleRowIds.add(cursor.getLongColumn(idColumn).toInt())
                        }
                    }

                } while (cursor.moveToNext())
            }

            cursor.close()

            // Larger geometries are fetched separately, one row at a time
            val columns = ArrayList(styleColumns.map { quoteIdentifier(it.name) })

            if (!columns.contains(quoteIdentifier(idColumn))) {

                columns.add(quoteIdentifier(idColumn))
            }

            val largeCursor = db.rawQuery(

                "SELECT " + columns.joinToString(",") + " FROM " + quoteIdentifier(layerName) + " WHERE length(" + quoteIdentifier(geomColumn) + ") >= 1000000;",

                null
            )

            if (largeCursor.moveToFirst()) {

                do {

                    // Large rows are appended after all small ones, so feature order is small rows
                    // then large rows, not table order.
                    val id = largeCursor.getLongColumn(idColumn)

                    val geometry = builder.parse(

                        db.readBlobInChunks(tableBuffer.tableName, idColumn, id, geomColumn)
                    )

                    if (geometry != null) {

                        geometry.index = styleTable.size

                        styleTable.add(geometry)

                        styleRows.add(
                            GpkgLayerTable.readValues(largeCursor, styleColumns)
                        )

                        styleRowIds.add(id.toInt())
                    }

                } while (largeCursor.moveToNext())
            }

            largeCursor.close()

            // The table's srs_id is matched against the SRS rows; with no match, coordinates are
            // left unchanged. A table in EPSG 3857 is reprojected, while one in EPSG 4326 is not.
            val srs = srsList.firstOrNull { it.srsId == gpkgContent.srsId }

            // Anything other than EPSG:4326 is reprojected
            if (srs != null && (srs.authority != "EPSG" || srs.code != 4326)) {

                GpkgLayerTable.reprojectFeatures(styleTable, srs)
            }

            return tableBuffer

        } catch (e: Exception) {

            // Any failure drops the partly filled table and records a message naming it, which
            // loadGeoPackage later adds to the overlay.
            e.printStackTrace()

            gpkgFile.featureBuffer.add(

                "Could not read table $layerName"
            )
        }

        return null
    }

    /**
     * Wraps a name in double quotes and doubles any inner quote, so my"t becomes "my""t"; a null
     * name becomes "null" through toString.
     */
    private fun quoteIdentifier(name: String?): String =
        "\"" + name.toString().replace("\"", "\"\"") + "\""

    /**
     * Fetches and decodes one tile; on success the bitmap is cached under the tile data's key and
     * a redraw runs on the main thread through TrackRefreshCoroutine.
     */
    private suspend fun renderTile(
        renderer:TileLayerRenderer,
        tile: MapTile,
        view: DrawingView){

        val tileData = renderer.layer.getMapTile(
            tile.tileX,
            tile.tileY,
            tile.zoomLevel
        )

        val bmp = tileData.decodeBitmap()

        if (bmp != null){

            renderer.tileCache.put(tileData.key(),bmp)

            renderer.pendingTiles.remove(tile.key())

            withContext(Dispatchers.Main) { TrackRefreshCoroutine(view, 2).run() }
        }

        // Runs whether or not decoding succeeded, so a tile whose bitmap is null is still no
        // longer marked pending; on success the key is removed a second time, which has no further
        // effect.
        renderer.pendingTiles.remove(tile.key())
    }
}
