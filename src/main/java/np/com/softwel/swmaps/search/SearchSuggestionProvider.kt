/*
 * Answers search-suggestion queries by matching the last URI path segment, lowercased, against the
 * open project database and against the geometry overlays on the active map. Database hits
 * (feature names, remarks or rowid, non-media attribute values, photo remarks, track descriptions)
 * only become results when the active map can supply a matching on-map object, so nothing is
 * returned beyond an empty cursor while activeMap is null. Results are collected in a fixed order:
 * features, photos, tracks, then overlay rows. Each result gets a drawable id, and all are written
 * to a MatrixCursor in the SearchManager suggestion layout with the item serialized as JSON intent
 * data.
 */
package np.com.softwel.swmaps.search

import android.app.SearchManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.BaseColumns

import app.gnss.AppUtils
import app.gnss.LocationManager2

import app.geo.GeoUtils
import app.geo2.GeoBounds

import app.callbacks.LoadingDialogs

import app.callbacks.requireValue

import app.feature.LayerTileProvider

import app.db.AttributeType
import app.db.GeometryType

import app.data.model.Photo
import app.data.model.Track

import app.map.overlay.TrackLayer

import app.overlay.GeomOverlay

import app.context.ProjectHelper
import app.callbacks.Prefs

import app.map4.EntityType
import app.map4.MapEntityInfoPointer
import app.map4.MapViewModel

import app.io.getIntColumn
import app.io.getLongColumn
import app.io.getStringColumn

import com.google.android.gms.maps.model.LatLng

import np.com.softwel.swmaps.App
import np.com.softwel.swmaps.R

import org.json.JSONArray
import org.json.JSONObject

import java.util.Locale

/**
 * Read-only provider: only query produces data, and the write methods report nothing done.
 */
class SearchSuggestionProvider : ContentProvider() {

    companion object {
        /**
         * Shared by every provider instance through the companion object; each branch that builds
         * a result goes through it, so it must be set before a query can return rows.
         */
        var activeMap: MapViewModel? = null
    }

    /**
     * The order here must match the value order passed to addRow at the end of query.
     */
    private val suggestColumns = arrayOf(
        BaseColumns._ID,                // 0: _id (required exactly)
        SearchManager.SUGGEST_COLUMN_TEXT_1,            // 1: Label
        SearchManager.SUGGEST_COLUMN_TEXT_2,            // 2: Entity Type
        SearchManager.SUGGEST_COLUMN_INTENT_DATA,       // 3: Serialized JSON (bounds, type, id)
        SearchManager.SUGGEST_COLUMN_ICON_2             // 4: Integer Drawable ID
    )

    /**
     * Nothing to set up, because the project database is fetched anew on every query.
     */
    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        // A URI ending in "Well" gives the search text "well".
        val query = uri.lastPathSegment?.lowercase(Locale.getDefault()) ?: ""
        // Empty text yields a null cursor rather than an empty one.
        if (query == "") return null
        // Quotes are doubled so the search text stays inside the SQL string literals
        val sqlQuery = query.replace("'", "''")

        val dbLiveData = LoadingDialogs.openProject
        // Without an open project there is nothing to search.
        val db = dbLiveData.value ?: return null

        // Results keep insertion order, which becomes the order of the suggestion rows.
        val results = mutableListOf<MapEntityInfoPointer>()
        // The suggestion icon (drawable id) of each result
        val iconRes = java.util.IdentityHashMap<MapEntityInfoPointer, Int>()

        //1. Search Features (Points)
        val featureUUIDs = mutableListOf<String>()
        (dbLiveData.value ?: dbLiveData.requireValue())
            .rawQuery("SELECT uuid FROM features WHERE name LIKE '%$sqlQuery%' OR remarks like '%$sqlQuery%' OR rowid = '$sqlQuery'")?.let {
            // Each uuid is added once even if the row matches on several columns.
            if (it.moveToFirst()) {
                do {
                    if (!featureUUIDs.contains(it.getString(0)))
                        featureUUIDs.add(it.getString(0))
                } while (it.moveToNext())
            }
            it.close()
        }

        //3. Search Attributes
        val attrUUIDs = mutableListOf<String>()
        (dbLiveData.value ?: dbLiveData.requireValue())
            .rawQuery("SELECT item_id, data_type FROM attribute_values WHERE value LIKE '%$sqlQuery%'")?.let {
            if (it.moveToFirst()) {
                do {
                    val itemId = it.getString(0)
                    val dataType = it.getString(1)
                    val iconType = AppUtils.findIconType(dataType)
                    // Values whose data type maps to a media icon type are skipped; unknown types
                    // (null) are kept.
                    if ((iconType == null || !iconType.isMedia()) && !attrUUIDs.contains(itemId))
                        attrUUIDs.add(itemId)
                } while (it.moveToNext())
            }
            it.close()
        }

        featureUUIDs.addAll(attrUUIDs)
        // Map features into full descriptors using loadFeature and findFeatureLayer
        featureUUIDs.toList().forEach { fid ->
            val feature = GeoUtils.loadFeature(db, fid) ?: return@forEach
            // The layer definition is needed only for the geometry icon; features whose layer
            // cannot be found are dropped.
            val layerDef = ProjectHelper.findFeatureLayer(db, feature.layerId) ?: return@forEach
            var item: MapEntityInfoPointer? = null
            val featureId = fid
            val layerId = feature.layerId

            // The descriptor comes from the TrackLayer loaded in the active map, not from the
            // database row. Nothing is added if the layer is not a TrackLayer, holds no feature
            // with this fid, or the feature has no points.
            activeMap?.let { map ->
                val layerProvider = map.layerManager?.layers as LayerTileProvider?
                val trackLayer = layerProvider?.findLayer(layerId) as? TrackLayer
                val feature = trackLayer?.features?.firstOrNull { it.fid == featureId }
                val point = feature?.points?.firstOrNull()
                if (feature != null && point != null) {
                    val marker = point.toMarker(LatLng(0.0, 0.0), 0.0)
                    // Replaces the box with the whole feature's bounds so the result covers the
                    // feature, not just its first point.
                    marker.boundingBox = feature.bounds

                    item = marker
                }
            }
            item?.let {
                // The when covers every geometry type, so each added feature gets an icon.
                val icon = when (layerDef.geometryType) {
                    GeometryType.Point -> R.drawable.baseline_circle_24
                    GeometryType.Line -> R.drawable.baseline_line_24
                    GeometryType.Polygon -> R.drawable.baseline_measure_area_24
                }
                iconRes[it] = icon
                results.add(it)
            }
        }

        // 2. Search Photos
        if (activeMap != null && Prefs.prefs.getBoolean("MAP_PHOTOS_VISIBLE", true)) {
            // Runs only with a map open and photos shown on it; the preference defaults to
            // visible.
            val matchingPhotos = mutableListOf<Photo>()
            (dbLiveData.value ?: dbLiveData.requireValue())
                .rawQuery("SELECT rowid,* FROM photos WHERE remarks LIKE '%$sqlQuery%'")?.let {
                if (it.moveToFirst()) {
                    do {
                        // Columns are read by name because "rowid,*" puts rowid first, followed by
                        // every table column.
                        val rowId = getLongColumn(it, "rowid")
                        val uuid = getStringColumn(it, "uuid")
                        val remarks = getStringColumn(it, "remarks")
                        val photoPath = getStringColumn(it, "photo_path")
                        matchingPhotos.add(Photo(rowId, uuid, remarks, photoPath))
                    } while (it.moveToNext())
                }
                it.close()
            }

            // Find the photo markers shown on the map for the matching photos
            matchingPhotos.forEach { photo ->
                var item: MapEntityInfoPointer? = null
                activeMap?.let { map ->
                    val photoMarker = (map.layerManager?.layers as LayerTileProvider?)?.grid

                    // The grid's marker list is locked while searching, so other code that takes
                    // the same lock cannot change it mid-scan.
                    photoMarker?.let { marker ->
                        synchronized(marker.markers) {
                            // Inside this lambda, photo is the map marker, not the database row,
                            // so the label's point number and id come from the marker.
                            marker.markers.find { it.uuid == photo.uuid }
                                ?.let { photo ->
                                    val label = "Photo ${photo.ptNum}"
                                    val type = EntityType.Photo
                                    val id = photo.uuid
                                    item = MapEntityInfoPointer(
                                        label,
                                        type,
                                        id,
                                        icon = marker.icon,
                                        position = GeoUtils.mercatorToLatLng(photo.pos),
                                        boundingBox = GeoBounds(photo.pos)
                                    )
                                }
                        }
                    }

                }
                item?.let {
                    iconRes[it] = R.drawable.map_photo
                    results.add(it)
                }
            }
        }

        // 2. Search Tracks
        if (activeMap != null && Prefs.prefs.getBoolean("MAP_TRACKS_VISIBLE", true)) {
            // Same gating as photos, using the tracks visibility preference.
            val matchingTrack = mutableListOf<Track>()
            (dbLiveData.value ?: dbLiveData.requireValue())
                .rawQuery("SELECT uuid, name, color, description FROM tracks WHERE description LIKE '%$sqlQuery%'")?.let {
                if (it.moveToFirst()) {
                    do {
                        val _uuid = getStringColumn(it, "uuid")
                        val _name = getStringColumn(it, "name")
                        val _color = getIntColumn(it, 0, "color")
                        val _desc = getStringColumn(it, "description")
                        matchingTrack.add(Track(_uuid, _color, _name, _desc))
                    } while (it.moveToNext())
                }
                it.close()
            }

            // Build list items for the matching tracks shown on the map
            matchingTrack.forEach { track ->
                var item: MapEntityInfoPointer? = null
                // The renderer builds the item from the track uuid; a null result means the track
                // is not drawn and it is skipped.
                activeMap?.let { map ->
                    item = (map.layerManager?.layers as LayerTileProvider?)?.mapRenderer?.buildTrackItem(track.uuid)
                }
                item?.let {
                    iconRes[it] = R.drawable.baseline_track_24
                    results.add(it)
                }
            }
        }

        // 4. Search Vector Layers
        val dbResults = mutableListOf<MapEntityInfoPointer>()
        // Only GeomOverlay layers are scanned, and their data is searched in memory rather than
        // through SQL.
        val allLayers = (activeMap?.layerManager?.layers as LayerTileProvider?)?.layers?.filterIsInstance<GeomOverlay>()
        allLayers?.forEach { mapRenderer ->
            // Iterate over each table of the layer
            mapRenderer.tables.forEach { tableStyle ->
                // Rows of cell values for this table
                @Suppress("UNCHECKED_CAST")
                val cursor = tableStyle.styleBuffer.secondary as ArrayList<ArrayList<*>>
                // Indices of rows in which at least one cell contains the search text.
                val rowsWithregex = mutableListOf<Int>()

                // Case-insensitive substring test on each cell's string form. For query "oad" and
                // row ["Road 5", 12], row 0 is added at the first cell, and the break stops
                // further checks so each row is listed once.
                for (rowIndex in 0 until cursor.size) {
                    for (cellValue in cursor[rowIndex]) {
                        // Uses the raw query, not the quote-doubled one, so an apostrophe matches
                        // literally here.
                        if (cellValue.toString().lowercase().indexOf(query.lowercase())>=0) {
                            rowsWithregex.add(rowIndex)
                            break
                        }
                    }
                }

                rowsWithregex.forEach {
                    // The table row index is used directly as the feature index, so both lists
                    // must share the same order.
                    val feature = mapRenderer.features[it]
                    dbResults.add(
                        feature.buildMarker(
                            LocationManager2.getLastLocation()?.latLng ?: LatLng(0.0, 0.0),
                            0.0
                        )
                    )
                }
            }
        }

        // Overlay matches always come after features, photos and tracks.
        dbResults.forEach {
            iconRes[it] = R.drawable.baseline_folder_open_24
            results.add(it)
        }

        // Construct system cursor output matching Android Standard Suggestion profiles
        val cursor = MatrixCursor(suggestColumns)
        // The list position serves as the _id, numbered from 0.
        results.forEachIndexed { index, item ->
            // Serialize the item into JSON for the suggestion's intent data
            val serializedMeta = JSONObject().apply {
                put("label", item.label) // Searchable Text
                put("entityType", item.entityType.label)
                put("featureId", item.featureId)
                put("vertexId", item.vertexId)
                put("seq", item.seq)
                put("layerId", item.layerId)
                put("extLayerTableName", item.extLayerTableName)
                val box = item.boundingBox
                // Bounds are stored as the array [minX, minY, maxX, maxY].
                val (minX,minY,maxX,maxY) = listOf(box.minX, box.minY, box.maxX, box.maxY)
                val boundsJson = JSONArray(arrayOf(minX,minY,maxX,maxY))
                put("boundingBox", boundsJson)

            }.toString()
            // Every added item was given an icon, so the 0 fallback applies only to an item
            // missing from the map.
            cursor.addRow(arrayOf(index, item.label, item.entityType.toString(), serializedMeta, iconRes[item] ?: 0))
        }
        return cursor
    }

    /**
     * Returns an empty string rather than a MIME type.
     */
    override fun getType(uri: Uri): String? = ""
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    /**
     * -1 is returned because nothing is deleted or updated.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = -1
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = -1
}
