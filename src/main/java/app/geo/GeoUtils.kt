/*
 * Turns project database rows into model objects and supplies map geometry, project listing,
 * header-validation, CRS-parsing and device helpers, all from one stateless object. The load
 * functions run a query on a ProjectDatabase and hand the cursor to a read function.
 * readValidPoints and readLayerList walk and close the cursor themselves. readPoint, readFeature,
 * readLayer and readAttributeValue read only the current row, so the caller must position and
 * close the cursor. Mercator helpers share EARTH_RADIUS, and simplifyLine and simplifyPolygon both
 * recurse through simplifyRange and perpendicularDistance. The only mutable state is
 * simplifyCallCount and the project held in LoadingDialogs.openProject.
 */
package app.geo

import app.callbacks.requireValue
import np.com.softwel.swmaps.App
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.MediaStore
import android.util.Log
import app.callbacks.FileUtils
import app.callbacks.LoadingDialogs
import app.callbacks.Prefs
import app.callbacks.StorageDirs
import app.context.ProjectHelper
import app.data.model.AttributeValue
import app.data.model.Feature
import app.data.model.LayerStyle
import app.data.model.Track
import app.data.model.TrackPoint
import app.db.AttributeType
import app.db.GeometryType
import app.db.PointShape
import app.db.ProjectDatabase
import app.feature.MapTile
import app.files.FileNameFilter
import app.files.GeoidGrid
import app.geo2.GeoBounds
import app.geo2.Vec2
import app.gnss.AppUtils
import app.gnss3.FixType
import app.icons.StyleIconRenderer
import app.util.DisplayScale
import app.layers2.StyleAppliedListener
import app.layers2.LayerStyleDialog
import app.map.ItemComparator
import app.map4.EntityType
import app.map4.MapEntityInfoPointer
import app.serial.SwitchFunction
import com.google.android.gms.maps.model.LatLng
import crs.Crs
import crs.UtmAutoCrs
import crs2.EpsgCrsName
import crs2.EpsgProjectedCrs
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import app.io.deleteFile
import app.io.getDoubleColumn
import app.io.getIntColumn
import app.io.getLongColumn
import app.io.getStringColumn

object GeoUtils {

    /**
     * Shared by latLonToMercator, latLngToMercator, latitudeToMercatorY and mercatorToLatLng, so
     * the forward and inverse conversions use the same scale and round-trip.
     */
    private const val EARTH_RADIUS = 6378137.0

    /**
     * Raised by one on each non-empty simplifyPolygon call and written to the log; nothing here
     * resets it.
     */
    var simplifyCallCount=0
    fun currentProject(): ProjectDatabase {
        val liveData = LoadingDialogs.openProject
        // Returns the currently held project when present, otherwise whatever requireValue yields,
        // cast to ProjectDatabase.
        return liveData.value ?: liveData.requireValue() as ProjectDatabase
    }

    /**
     * SELECT * FROM attribute_values WHERE item_id=?
     * Reads attribute values of a feature
     * @param featureId Feature GUID
     * @return ArrayList<AttributeValue>
     */
    fun loadAttributesForFeature(project: ProjectDatabase, featureId: String): ArrayList<AttributeValue> {
        val sql = "SELECT * FROM attribute_values WHERE item_id=?"

        val projectList = ArrayList<AttributeValue>()
        // A null cursor gives an empty list; otherwise every row becomes one AttributeValue with
        // no filtering.
        val cursor = project.rawQueryWithArgs(sql, arrayOf(featureId)) ?: return projectList

        if (cursor.moveToFirst()) {
            do {
                val a = readAttributeValue(cursor)
                projectList.add(a)
            } while (cursor.moveToNext())
        }

        cursor.close()

        return projectList
    }


    /**
     * Returns list of points of a feature
     * @param featureId ID of feature
     * @return points with valid coordinates, ordered by seq
     */
    fun loadPointsForFeature(project: ProjectDatabase, featureId: String): ArrayList<TrackPoint> {
        // The rowid column is selected because readPoint reads it; rows with out-of-range
        // coordinates are dropped and the cursor is closed inside readValidPoints.
        val sql = "SELECT rowid,* FROM points WHERE fid=? ORDER BY seq"
        val cursor = project.rawQueryWithArgs(sql, arrayOf(featureId))

        return readValidPoints(cursor)
    }
    
    fun getLastOpenProjectName(): String? {
        val projectNames = listProjectNames()
        val prefs = Prefs.prefs
        // The saved name is returned only if it still appears in listProjectNames; otherwise the
        // first listed name is used, e.g. saved "A" with names ["B","C"] gives "B", and no names
        // gives null.
        if (projectNames.contains(prefs.getString("LastOpenProject", "") ?: "")) {
            val lastOpenProjectName = prefs.getString("LastOpenProject", "") ?: ""
            return lastOpenProjectName
        } else if (projectNames.isEmpty()) {
            return null
        }
        return projectNames.firstOrNull()
    }


    /**
     * Returns List of all features in layer
     */
    fun loadFeaturesForLayer(project: ProjectDatabase, layerId: String): ArrayList<Feature> {
        val sql = "SELECT rowid,* FROM features WHERE layer_id=?"
        // A null cursor gives an empty list; each row is mapped by readFeature, which needs the
        // rowid column selected here.
        val cursor = project.rawQueryWithArgs(sql, arrayOf(layerId)) ?: return ArrayList<Feature>()

        val itemList = ArrayList<Feature>()
        if (cursor.moveToFirst()) {
            do {
                val feature = readFeature(cursor)
                itemList.add(feature)
            } while (cursor.moveToNext())
        }

        cursor.close()

        return itemList
    }


    fun getLocationManager(): LocationManager {
        return App.appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    fun vibrate(duration: Long) {
        // API 31+ goes through VibratorManager's default vibrator, API 26–30 uses VibrationEffect
        // on the Vibrator service, and older versions call the deprecated duration-only vibrate.
        if (Build.VERSION.SDK_INT >= 31) {
            val vibratorManager = App.appContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            val vibrator = vibratorManager.defaultVibrator
            vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
            return
        } else if (Build.VERSION.SDK_INT >= 26) {
            val vibrator = App.appContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(
                VibrationEffect.createOneShot(
                    duration,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
        } else {
            @Suppress("DEPRECATION") val vibrator =
                App.appContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            @Suppress("DEPRECATION")
            vibrator.vibrate(duration)
        }
    }


    fun accuracyForFix(fix: FixType): Float {
        // Chosen by enum position, not by name, so reordering FixType changes the result: ordinal
        // 2 gives 3.0, 4 gives 0.02, 5 gives 0.8 and every other ordinal gives 10.0.
        return when (fix.ordinal) {
            2 -> 3.0f
            4 -> 0.02f
            5 -> 0.8f
            else -> 10.0f
        }
    }

    /**
     *  Loads all tracks from DB, returns ArrayList<Track>
     */
    fun loadTracks(project: ProjectDatabase): ArrayList<Track> {
        val items = ArrayList<Track>()
        val cursor = project.rawQuery("SELECT * FROM tracks") ?: return items

        if (cursor.moveToFirst()) {
            do {
                val uuid = cursor.getStringColumn("uuid")
                val name = cursor.getStringColumn("name")
                val color = cursor.getIntColumn(0, "color")
                val description = cursor.getStringColumn("description")
                // Track takes color before name, which differs from the order the columns are read
                // in.
                items.add(Track(uuid, color,name, description))

            } while (cursor.moveToNext())
        }

        cursor.close()
        return items
    }


    /**
     * Consumes and closes the cursor; a null cursor gives an empty list without error.
     */
    fun readLayerList(cursor: Cursor?): ArrayList<LayerStyle> {
        val projectList = ArrayList<LayerStyle>()
        if (cursor == null) {
            return projectList
        }

        if (cursor.moveToFirst()) {
            do {
                val a = readLayer( cursor)
                projectList.add(a)
            } while (cursor.moveToNext())
        }

        cursor.close()
        return projectList
    }


    fun readAttributeValue(cursor: Cursor): AttributeValue {
        val itemId = cursor.getStringColumn("item_id")
        val fieldId = cursor.getStringColumn("field_id")
        val dataType = cursor.getStringColumn("data_type")
        // An unrecognised or missing data_type falls back to AttributeType.Text instead of
        // failing.
        val icon = AppUtils.findIconType(dataType) ?: AttributeType.Text
        // Stored values are trimmed, so surrounding whitespace never reaches callers.
        val value = cursor.getStringColumn("value").trim()

        return AttributeValue( itemId, fieldId, icon, value)
    }

    fun createLayerFragment(
        geomType: GeometryType,
        style: StyleIconRenderer,
        callback: StyleAppliedListener
    ): LayerStyleDialog {

        // The style colors, width, point shape and geometry type travel to the dialog as Bundle
        // arguments under these keys; the callback is set directly on the instance, which the
        // caller then shows.
        val data = Bundle()
        data.putInt("color", style.strokeColor)
        data.putInt("fillColor", style.fillColor)
        data.putInt("lineWidth", style.strokeWidth)
        data.putString("pointShape", style.shape.dbValue)
        data.putString("geomType", geomType.dbValue)

        val layerDialog = LayerStyleDialog()
        layerDialog.callback = callback
        layerDialog.arguments = data
        return layerDialog
    }



    fun layerHasFieldNamed(
        project: ProjectDatabase,
        layerId: String,
        name: String
    ): Boolean {
        // Despite the parameter name, this compares against the names of the layer's features,
        // trimmed and lower-cased with Locale.ROOT on both sides, so " Well " matches a feature
        // named "well".
        val items = loadFeaturesForLayer(project, layerId)

        val names = ArrayList<String>(items.size)

        for (f in items) {
            names.add(f.name.trim().lowercase(Locale.ROOT))
        }

        val fieldsName = name.lowercase(Locale.ROOT).trim()

        return fieldsName in names
    }

    /**
     * Reads a layer style from the current cursor row
     * @param cursor cursor positioned on a row
     * @return LayerStyle
     */
    fun readLayer( cursor: Cursor): LayerStyle {

        val layerId = cursor.getStringColumn("layer_id")
        val tableName = cursor.getStringColumn("table_name")
        val field = cursor.getStringColumn("field")
        val value = cursor.getStringColumn("value")
        val pointShape = cursor.getStringColumn("point_shape")
        // An unknown point_shape value falls back to PointShape.Circle.
        val pShape = AppUtils.findShape(pointShape) ?: PointShape.Circle
        val color = cursor.getIntColumn(0, "color")
        val fillColor = cursor.getIntColumn(0, "fill_color")
        val lineWidth = cursor.getIntColumn(0, "line_width")
        val labelField = cursor.getStringColumn( "label_field")

        // The last LayerStyle argument is always null when built from a row.
        return LayerStyle(layerId, tableName, field, value, pShape, color, fillColor, lineWidth, labelField,null)
    }

    /**
     * All row deletions run in one transaction and the function returns true only when every step
     * completed; any exception is printed and gives false.
     */
    fun deleteFeature(project: ProjectDatabase, featureId: String): Boolean {
        try {
            project.beginTransaction()

            // 1. Delete attachments
            val attributes = loadAttributesForFeature(project, featureId)
            for (attr in attributes) {
                val type = attr.dataType
                val value = attr.value

                // Only media-type attributes with a non-blank value name a file, resolved relative
                // to the project's media directory; the attribute rows must be read here before
                // step 2 deletes them.
                if (type.isMedia() && value.isNotBlank()) {
                    val uri = File(project.getMediaDir(), value)
                    deleteFile(uri)
                }
            }

            // 2. Delete attribute values
            project.delete("attribute_values", "item_id=?", arrayOf(featureId))

            // 3. Delete points linked to this feature
            project.delete("points", "fid=?", arrayOf(featureId))

            // 4. Delete the feature itself
            project.delete("features", "uuid=?", arrayOf(featureId))

            // Reached only when every delete succeeded; endTransaction in the finally block runs
            // on both the success and the failure path.
            project.setTransactionSuccessful()
            return true

        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            project.endTransaction()
        }
    }

    /**
     * SELECT rowid,* FROM points WHERE snap_id=?
     * loads vertices of a snap
     * @param snapId String
     * @return points with valid coordinates, ordered by seq
     */
    fun loadPointsForSnap(project: ProjectDatabase, snapId: String): ArrayList<TrackPoint> {
        // Same filtering and ordering as loadPointsForFeature, but selected by snap_id instead of
        // fid.
        val sql = "SELECT rowid,* FROM points WHERE snap_id=? ORDER BY seq"
        val cursor = project.rawQueryWithArgs(sql, arrayOf(snapId))
        return readValidPoints(cursor)
    }

    /**
     * Reads the current row only and does not move or close the cursor; rowid must be part of the
     * selected columns.
     */
    fun readFeature(it: Cursor): Feature {
        val dbId = it.getLongColumn("rowid")
        val guId = it.getStringColumn("uuid")
        val layerId = it.getStringColumn("layer_id")
        val name = it.getStringColumn("name")
        val remarks = it.getStringColumn("remarks")

        return Feature(dbId,guId, layerId, name, remarks)
    }

    /**
     *  SELECT rowid,* FROM features WHERE uuid=?
     *  Loads a feature from database
     */
    fun loadFeature(project: ProjectDatabase, featureId: String): Feature? {
        val sql = "SELECT rowid,* FROM features WHERE uuid=?"
        val cursor = project.rawQueryWithArgs(sql, arrayOf(featureId)) ?: return null
        var item: Feature? = null
        // Only the first matching row is used; no match or a null cursor gives null.
        if (cursor.moveToFirst()) {
            item = readFeature(cursor)
        }

        cursor.close()
        return item
    }

    /**
     *  SELECT * FROM attribute_values WHERE item_id=? AND field_id=?
     *  Loads a attribute values of a feature
     *  @param featureId Feature GUID
     *  @param fieldId Field GUID
     */
    fun loadAttributeValue(project: ProjectDatabase, featureId: String, fieldId: String): AttributeValue? {
        val sql = "SELECT * FROM attribute_values WHERE item_id=? AND field_id=?"
        // At most one value is returned even if several rows match the feature and field pair.
        val cursor = project.rawQueryWithArgs(sql, arrayOf(featureId, fieldId)) ?: return null
        var value: AttributeValue? = null
        if (cursor.moveToFirst()) {
            value = readAttributeValue( cursor)
        }

        cursor.close()

        return value
    }


    /**
     * Keeps rows whose latitude lies in -90..90 and longitude in -180..180, bounds included, and
     * closes the cursor before returning.
     */
    fun readValidPoints(cursor: Cursor?): ArrayList<TrackPoint> {
        val projectList = ArrayList<TrackPoint>()
        if (cursor == null) {
            return projectList
        }

        if (cursor.moveToFirst()) {
            do {
                val p = readPoint(cursor)
                // In a do-while, continue jumps to the moveToNext condition, so a skipped row does
                // not end the loop; a point at lat 91 is dropped and the next row is still read.
                if (p.lat < -90 || p.lat > 90) {
                    continue
                }
                if (p.lon < -180 || p.lon > 180) {
                    continue
                }

                projectList.add(p)
            } while (cursor.moveToNext())
        }

        cursor.close()

        return projectList
    }

    fun readPoint(cursor: Cursor): TrackPoint {
        cursor.getLongColumn("rowid")
        val id = cursor.getStringColumn("uuid")
        val fid = cursor.getStringColumn("fid")
        val seq = cursor.getIntColumn(0, "seq")
        // Coordinates are rounded to 9 decimal places, while heights, speed, accuracies and
        // bearing are rounded to 3.
        val lat = DisplayScale.round(cursor.getDoubleColumn( "lat"), 9)
        val lon = DisplayScale.round(cursor.getDoubleColumn("lon"), 9)
        val elevation = DisplayScale.round(cursor.getDoubleColumn("elv"), 3)
        val orthoHeight = DisplayScale.round(cursor.getDoubleColumn("ortho_ht"), 3)
        val time = cursor.getLongColumn( "time")
        val startTime = cursor.getLongColumn("start_time")
        val instrumentHeight = DisplayScale.round(cursor.getDoubleColumn( "instrument_ht"), 3)
        val qualityCode = cursor.getIntColumn(0, "fix_quality")
        val speed = DisplayScale.round(cursor.getDoubleColumn( "speed"), 3)
        val snapId = cursor.getStringColumn("snap_id")
        val accuracy = DisplayScale.round(cursor.getDoubleColumn( "accuracy_h"), 3)
        val vAccuracy = DisplayScale.round(cursor.getDoubleColumn("accuracy_v"), 3)
        val bearing = DisplayScale.round(cursor.getDoubleColumn("bearing"), 3)

        val posData = cursor.getStringColumn( "pos_data")
        val additionalData = cursor.getStringColumn( "additional_data")

        // TrackPoint takes bearing before the two accuracies, unlike the order in which they are
        // read above.
        return TrackPoint(
            id,
            fid,
            seq,
            lat,
            lon,
            elevation,
            orthoHeight,
            time,
            startTime,
            instrumentHeight,
            qualityCode,
            speed,
            bearing,
            accuracy,
            vAccuracy,
            snapId,
            posData,
            additionalData
        )
    }

    /**
     *  Loads a point from database
     */
    fun loadPoint(project: ProjectDatabase, uuid: String): TrackPoint? {
        // Only the first row for the uuid is read; a null cursor or no match gives null.
        val sql = "SELECT rowid,* FROM points WHERE uuid=?"
        val cursor = project.rawQueryWithArgs(sql, arrayOf(uuid)) ?: return null
        var point: TrackPoint? = null
        if (cursor.moveToFirst()) {
            point = readPoint(cursor)
        }

        cursor.close()
        return point
    }

    /**
     * Builds a map from each point's fid to its points, skipping out-of-range coordinates exactly
     * as readValidPoints does; a null cursor gives an empty map.
     */
    fun groupPointsByLayer(project: ProjectDatabase): HashMap<String, ArrayList<TrackPoint>> {
        val map = HashMap<String, ArrayList<TrackPoint>>()
        val sql = "SELECT rowid,* FROM points"
        val cursor = project.rawQuery(sql)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    val point = readPoint(cursor)
                    val fid = point.fid
                    if (point.lat < -90 || point.lat > 90) {
                        continue
                    }
                    if (point.lon < -180 || point.lon > 180) {
                        continue
                    }
                    // The first point of an fid creates its list, so every list in the map holds
                    // at least one point.
                    if (!map.containsKey(fid)) {
                        map[fid] = arrayListOf()
                    }
                    map[fid]!!.add(point)
                } while (cursor.moveToNext())
            }

            cursor.close()
            // Sort each point list with more than one entry
            val set = map.keys
            for (key in set) {
                val list = map[key]
                if (list != null && list.size > 1) {
                    // Lists are sorted after grouping, since rows arrive in table order with no
                    // ORDER BY; single-point lists need no sort.
                    list.sortWith(ItemComparator(9))
                }
            }
        }
        return map
    }


    /**
     * Throws on an empty name or on any character outside codes 33..126, so space, tab and
     * non-ASCII letters are rejected.
     */
    fun checkHeaderName(name: String) {
        if (name.isEmpty()) {
            throw IllegalArgumentException("name is empty")
        }
        var c: Char
        val len = name.length
        var i = 0
        while (i < len) {
            c = name[i]

            // Visible ASCII characters only, space excluded
            if (c.code !in 33..126) {
                // The code is printed as at least two hex digits, e.g. "X Id" fails with
                // "Unexpected char 0x20 at 1 in header name: X Id".
                throw IllegalArgumentException(
                    "Unexpected char 0x${Integer.toHexString(c.code)
                        .padStart(2, '0')} at $i in header name: $name"
                )
            }
            i++
        }
    }

    /**
     * An empty value is allowed. CR and LF fall outside the permitted range, so a value cannot
     * span lines. The value is left out of the message for a sensitive header (credentials or
     * cookies).
     */
    fun checkHeaderValue(value: String, name: String) {
        var c: Char
        val len = value.length
        var i = 0
        while (i < len) {
            c = value[i]

            // Horizontal tab or visible ASCII characters, space included
            if (c != '\t' && c.code !in 32..126) {
                // For example "ok\r" fails with char 0x0d at index 2, and for Authorization or
                // Cookie the message stops before the value.
                throw IllegalArgumentException(
                    "Unexpected char 0x${Integer.toHexString(c.code)
                        .padStart(
                            2,
                            '0'
                        )} at $i in $name value" + if (isSensitiveHeader(name)) "" else ": $value"
                )
            }
            i++
        }
    }

    /**
     * Returns false for the eight listed hop-by-hop names in any letter case and true for every
     * other name, including custom ones.
     */
    fun isEndToEndHeader(header: String): Boolean {
        return !header.equals("Connection", ignoreCase = true) &&
                !header.equals("Keep-Alive", ignoreCase = true) &&
                !header.equals("Proxy-Authenticate", ignoreCase = true) &&
                !header.equals("Proxy-Authorization", ignoreCase = true) &&
                !header.equals("TE", ignoreCase = true) &&
                !header.equals("Trailers", ignoreCase = true) &&
                !header.equals("Transfer-Encoding", ignoreCase = true) &&
                !header.equals("Upgrade", ignoreCase = true)
    }

    /**
     * Case-insensitive; these four names keep their values out of checkHeaderValue error messages.
     */
    private fun isSensitiveHeader(name: String): Boolean =
        name.equals("Authorization", true) || name.equals("Cookie", true) ||
            name.equals("Proxy-Authorization", true) || name.equals("Set-Cookie", true)

    @JvmStatic
    fun isNewlineChar(c: Char): Boolean {
        return c == '\r' || c == '\n'
    }

    /**
     * Splits a line into the runs of consecutive segments that intersect the bounding box
     */
    fun splitLineByBounds(boundingBox: GeoBounds, line: List<Vec2>): ArrayList<ArrayList<Vec2>> {
        // Starts with one empty run; each segment whose endpoint box intersects boundingBox
        // extends the current run, and a miss after a non-empty run opens a new one.
        val parts = ArrayList<ArrayList<Vec2>>()
        parts.add(ArrayList())
        for (i in 0 until line.size - 1) {
            if (boundingBox.intersects(GeoBounds(line[i], line[i + 1]))) {
                // Consecutive hits share an endpoint, so line[i] is added only when a run starts;
                // e.g. segments in, out, in over p0..p3 give [[p0,p1],[p2,p3]].
                if (parts.last().isEmpty()) {
                    parts.last().add(line[i])
                }
                parts.last().add(line[i + 1])
            } else if (parts.last().isNotEmpty()) {
                parts.add(ArrayList())
            }
        }
        // Runs for which SwitchFunction(11) returns true are dropped; a line with fewer than two
        // points leaves only the initial empty run for this filter.
        parts.removeAll { SwitchFunction(11).invoke(it) == true }
        return parts
    }

    /**
     * Builds the receiver setup commands, joined by "|||", that send NMEA output to the given ports
     */
    fun buildReceiverSetupCommands(vararg ports: String): String {
        val commands = ArrayList<String>()
        // Fixed preamble commands come first and in this order, before any port-specific command.
        commands.add("SSSSSSSSSS")
        commands.add("setNMEAOutput, Stream1+Stream2+Stream3+Stream4+Stream5+Stream6+Stream7+Stream9+Stream10, none, none, off")
        commands.add("setSBFOutput, Stream1+Stream2+Stream3+Stream4+Stream5+Stream6+Stream8+Stream9+Stream10, none, none, off")
        commands.add("setNMEAVersion, v4x")
        // Every setDataInOut line precedes every stream line; e.g. ports "A","B" yield
        // setDataInOut for A then B, then Stream1 on A and Stream2 on B.
        for (port in ports) {
            commands.add("setDataInOut, $port, auto, NMEA")
        }
        var stream = 1
        for (port in ports) {
            commands.add("sno,Stream$stream,$port,GGA+GSA+GSV+RMC+GST,sec1")
            stream++
        }
        return commands.joinToString("|||")
    }

    /**
     * Douglas-Peucker simplification of a line
     */
    fun simplifyLine(pointList: List<Vec2>, tolerance: Double): List<Vec2> {
        // Finds the interior point farthest from the first–last chord; if it exceeds tolerance,
        // both halves are simplified recursively, otherwise only the two endpoints remain.
        val lastIndex = pointList.size - 1
        if (pointList.isEmpty()) {
            return emptyList()
        }
        val indices = ArrayList<Int>()
        var maxDistance = 0.0
        var maxIndex = 0
        for (i in 1 until lastIndex) {
            val distance = perpendicularDistance(pointList[i], pointList[0], pointList[lastIndex])
            if (distance > maxDistance) {
                maxIndex = i
                maxDistance = distance
            }
        }
        if (maxDistance > tolerance) {
            indices.addAll(simplifyRange(pointList, tolerance, 0, maxIndex))
            if (indices.isNotEmpty()) {
                // The left half ends at maxIndex and the right half starts there, so the left copy
                // is removed to keep that index once.
                indices.remove(indices.last())
            }
            indices.addAll(simplifyRange(pointList, tolerance, maxIndex, lastIndex))
        } else {
            indices.add(0)
            indices.add(lastIndex)
        }
        val result = ArrayList<Vec2>()
        for (index in indices) {
            // Indices at or beyond the list size are skipped when building the result.
            if (pointList.size > index) {
                result.add(pointList[index])
            }
        }
        return result
    }

    /**
     * Douglas-Peucker simplification of a polygon ring; a closing point equal to the first one is left out
     */
    fun simplifyPolygon(pointList: List<Vec2>, tolerance: Double): ArrayList<Vec2> {
        if (pointList.isEmpty()) {
            return ArrayList()
        }
        simplifyCallCount += 1
        Log.e("SimplifyPG", "Count $simplifyCallCount")
        // A ring closed by repeating its first point ends at size - 2, so the duplicate is
        // excluded; e.g. five points with last equal to first give lastIndex 3 and the closing
        // point never appears in the output.
        val lastIndex = if (pointList.last() == pointList.first()) {
            pointList.size - 2
        } else {
            pointList.size - 1
        }
        val indices = ArrayList<Int>()
        var maxDistance = 0.0
        var maxIndex = 0
        // Uses the same farthest-point split as simplifyLine, measured against the chord from the
        // first point to lastIndex.
        for (i in 1 until lastIndex) {
            val distance = perpendicularDistance(pointList[i], pointList[0], pointList[lastIndex])
            if (distance > maxDistance) {
                maxIndex = i
                maxDistance = distance
            }
        }
        if (maxDistance > tolerance) {
            indices.addAll(simplifyRange(pointList, tolerance, 0, maxIndex))
            if (indices.isNotEmpty()) {
                indices.remove(indices.last())
            }
            indices.addAll(simplifyRange(pointList, tolerance, maxIndex, lastIndex))
        } else {
            indices.add(0)
            indices.add(lastIndex)
        }
        val result = ArrayList<Vec2>()
        for (index in indices) {
            result.add(pointList[index])
        }
        return result
    }

    fun latitudeToMercatorY(lat: Double): Double {
        // Computes ln(tan(pi/4 + lat/2)) scaled by EARTH_RADIUS; lat 0 gives tan(pi/4) = 1 and so
        // y = 0, while values near ±90 grow without bound.
        return Math.log(Math.tan(lat * Math.PI / 180 / 2 + Math.PI / 4)) * EARTH_RADIUS
    }

    /**
     * Names of project folders that hold a database, plus the project files, sorted
     */
    fun listProjectNames(): List<String> {
        // If the projects directory cannot be listed the empty list is returned; otherwise folder
        // names and file names are merged without de-duplication and sorted together.
        val names = ArrayList<String>()
        var result: List<String> = names
        val files = StorageDirs.projectsDir.listFiles()
        if (files != null) {
            val dirs = ArrayList<File>()
            for (file in files) {
                if (file.isDirectory) {
                    dirs.add(file)
                }
            }
            for (dir in dirs) {
                val children = dir.listFiles()
                var database: File? = null
                if (children != null) {
                    for (child in children) {
                        // A subfolder counts as a project only when it directly holds a file named
                        // database.swm2.
                        if (child.name == "database.swm2") {
                            database = child
                            break
                        }
                    }
                }
                if (database != null) {
                    names.add(dir.name)
                }
            }
            // Matching files contribute their names without extension; any failure while
            // collecting them is printed and leaves no file names.
            val projectFiles = StorageDirs.projectsDir.listFiles(FileNameFilter(2))
            val fileNames: List<String> = if (projectFiles == null) {
                emptyList()
            } else {
                try {
                    val list = ArrayList<String>(projectFiles.size)
                    for (file in projectFiles) {
                        list.add(file.nameWithoutExtension)
                    }
                    ArrayList(list.sortedWith(ItemComparator(8)))
                } catch (e: Exception) {
                    e.printStackTrace()
                    emptyList()
                }
            }
            names.addAll(fileNames)
            // The final order comes from ItemComparator(7), applied after folders and files are
            // combined.
            result = names.sortedWith(ItemComparator(7))
        }
        return result
    }

    fun openLastProject() {
        val liveData = LoadingDialogs.openProject
        // The held project is closed before a replacement is posted, so nothing should keep using
        // the old instance.
        liveData.value?.close()
        val name = getLastOpenProjectName()
        if (name != null && name.isNotBlank()) {
            liveData.postValue(ProjectDatabase(name, false))
            return
        }
        // With no usable saved or listed name, a project named "Project 1" is opened.
        liveData.postValue(ProjectDatabase("Project 1", false))
    }


    /**
     * Distance of a point from the line through lineStart and lineEnd
     */
    fun perpendicularDistance(point: Vec2, lineStart: Vec2, lineEnd: Vec2): Double {
        val length = lineEnd.minus(lineStart).length()
        val delta = lineEnd.minus(lineStart)
        val cross = delta.y * point.x - delta.x * point.y
        // For start (0,0), end (2,0) and point (1,3), the numerator is |0·1 − 2·3 + 2·0 − 0·0| =
        // 6, which divided by length 2 gives a distance of 3.
        return Math.abs((lineEnd.x * lineStart.y + cross - lineEnd.y * lineStart.x) / length)
    }

    fun readCharPair(index: Int, s: String): Int {
        // Combines two characters as first·128 + second, e.g. "AB" at index 0 gives 65·128 + 66 =
        // 8386; index + 1 must be inside the string.
        return (s[index].code shl 7) + s[index + 1].code
    }

    fun registerMockGpsProvider(): Boolean {
        try {
            try {
                // An IllegalArgumentException from adding the provider is ignored so that enabling
                // it below still runs.
                getLocationManager().addTestProvider("gps", false, false, false, false, false, true, true, 1, 1)
            } catch (e: IllegalArgumentException) {
            }
            // Any other exception, from either call, is printed and makes the function return
            // false.
            getLocationManager().setTestProviderEnabled("gps", true)
            Log.e("MOCK", "Mock location provider registered!")
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    fun saveImageToGallery(file: File) {
        if (Build.VERSION.SDK_INT >= 29) {
            // The whole file is read into memory before a MediaStore record is created under
            // DCIM/GeoCollector.
            val bytes = ByteArray(file.length().toInt())
            FileInputStream(file).read(bytes)
            val name = file.name
            val relativePath = Environment.DIRECTORY_DCIM + "/GeoCollector"
            val values = ContentValues()
            values.put("_display_name", name)
            values.put("mime_type", "image/jpg")
            values.put("relative_path", relativePath)
            val contentResolver = App.appContext.contentResolver
            var stream: OutputStream? = null
            var uri: Uri? = null
            try {
                uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: throw IOException("Failed to create new MediaStore record.")
                stream = contentResolver.openOutputStream(uri)
                    ?: throw IOException("Failed to get output stream.")
                stream.write(bytes)
            } catch (e: IOException) {
                // If the record was created but writing failed, the record is deleted before the
                // IOException is rethrown to the caller.
                if (uri != null) {
                    contentResolver.delete(uri, null, null)
                }
                throw e
            } finally {
                stream?.close()
            }
            return
        }
        // Below API 29 the file is copied straight into the public DCIM directory under its own
        // name.
        val name = file.name
        @Suppress("DEPRECATION")
        FileUtils.copyFile(file, File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name))
    }

    /**
     * Returns the kept indices from start to end inclusive, both endpoints always included; the
     * split point appears once because the left half's last index is removed before the right half
     * is appended.
     */
    fun simplifyRange(points: List<Vec2>, tolerance: Double, start: Int, end: Int): ArrayList<Int> {
        val indices = ArrayList<Int>()
        var maxDistance = 0.0
        var maxIndex = 0
        for (i in start + 1 until end) {
            val distance = perpendicularDistance(points[i], points[start], points[end])
            if (distance > maxDistance) {
                maxIndex = i
                maxDistance = distance
            }
        }
        if (maxDistance > tolerance) {
            indices.addAll(simplifyRange(points, tolerance, start, maxIndex))
            if (indices.isNotEmpty()) {
                indices.remove(indices.last())
            }
            indices.addAll(simplifyRange(points, tolerance, maxIndex, end))
            return indices
        }
        // No interior point exceeded tolerance, or the range has no interior point, so only the
        // two endpoints are kept.
        indices.add(start)
        indices.add(end)
        return indices
    }


    fun mercatorToLatLng(pt: Vec2): LatLng {
        val degrees = 180.0
        return LatLng(
            (Math.atan(Math.exp(pt.y / EARTH_RADIUS)) * 2 - Math.PI / 2) * degrees / Math.PI,
            pt.x / EARTH_RADIUS * degrees / Math.PI
        )
    }

    /**
     * Compares byteCount bytes starting at the two offsets; no bounds check is done, so
     * out-of-range offsets throw from array access.
     */
    fun arrayRangeEquals(a: ByteArray, b: ByteArray, aOffset: Int, bOffset: Int, byteCount: Int): Boolean {
        for (i in 0 until byteCount) {
            if (a[i + aOffset] != b[i + bOffset]) {
                return false
            }
        }
        return true
    }

    fun latLonToMercator(lat: Double, lon: Double): Vec2 {
        // Longitude in radians times EARTH_RADIUS gives x, so longitude 180 maps to
        // pi·EARTH_RADIUS.
        return Vec2(lon * Math.PI / 180 * EARTH_RADIUS, latitudeToMercatorY(lat))
    }


    fun latLngToMercator(ll: LatLng): Vec2 {
        return Vec2(ll.longitude * Math.PI / 180 * EARTH_RADIUS, latitudeToMercatorY(ll.latitude))
    }


    fun checkOffsetAndCount(size: Long, offset: Long, byteCount: Long) {
        // OR-ing the two values is negative if either one is, and size − offset avoids the
        // overflow offset + byteCount could cause; e.g. size 10, offset 4, byteCount 7 throws
        // because only 6 bytes remain.
        if ((offset or byteCount) < 0L || offset > size || size - offset < byteCount) {
            throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$byteCount")
        }
    }

    /**
     * Tile containing a web mercator point at the given zoom, clamped to the tile grid
     */
    fun tileForPoint(xy: Vec2, zoom: Int): MapTile {
        val tileCount = Math.pow(2.0, zoom.toDouble())
        // The divisor is exactly twice the offset, so x runs from 0 at the left edge to tileCount
        // at the right; at zoom 1, x = 0 gives floor(0.5·2) = 1.
        var x = Math.floor((xy.x + 2.003750834278924E7) / 4.007501668557848E7 * tileCount).toInt()
        if (x < 0) {
            x = 0
        }
        // Points on or beyond the grid edge are clamped into 0..tileCount − 1 instead of producing
        // an invalid tile.
        val maxIndex = tileCount - 1
        if (x > maxIndex) {
            x = tileCount.toInt() - 1
        }
        // Y is measured downward from the top edge, so larger mercator y gives smaller tile rows.
        var y = Math.floor((2.003750834278924E7 - xy.y) / 4.007501668557848E7 * tileCount).toInt()
        if (y < 0) {
            y = 0
        }
        if (y > maxIndex) {
            y = tileCount.toInt() - 1
        }
        return MapTile(x, y, zoom)
    }


    /**
     * Checks every pair, so it is quadratic in the number of characters; zero or one character
     * gives false.
     */
    @JvmStatic
    fun hasDuplicateChars(vararg chars: Char): Boolean {
        for (i in chars.indices) {
            for (j in i + 1 until chars.size) {
                if (chars[i] == chars[j]) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Loads a geoid grid from the Geoids folder, or null if it is missing, unreadable or out of range
     */
    fun loadGeoid(fileName: String): GeoidGrid? {
        // Existence is checked under the Geoids folder of the storage root, while GeoidGrid
        // receives only the file name.
        val geoidDir = File(StorageDirs.storageRoot, "Geoids")
        if (File(geoidDir, fileName).exists()) {
            try {
                val grid = GeoidGrid(fileName)
                val lonOrigin = grid.lonOrigin
                val latOrigin = grid.latOrigin
                // Accepts the grid only if both origins and both far edges (origin plus count
                // times step) stay within these limits; a grid that fails falls through to null.
                if (!(Math.abs(latOrigin) > 90.0) && !(Math.abs(lonOrigin) > 180.0)
                    && !(Math.abs(grid.latCount * grid.latStep + latOrigin) > 180.0)
                    && !(Math.abs(grid.lonCount * grid.lonStep + lonOrigin) > 360.0)
                ) {
                    return grid
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }
        return null
    }

    fun parseCrs(json: String): Crs? {
        // A blank string, an unknown type, a blank name and any parse error all give UtmAutoCrs;
        // null can come only from the delegated parsers.
        if (json.isBlank()) {
            return UtmAutoCrs()
        }
        try {
            val obj = JSONObject(json)
            val name = obj.getString("name")
            // getString throws when "name" is absent, which the catch turns into UtmAutoCrs.
            if (name != null && !name.isBlank()) {
                when (obj.getString("type")) {
                    "CUSTOM_TM" -> return ProjectHelper.parseProjection(json)
                    "EPSG" -> return parseEpsgCrs(json)
                    "NEPAL_MUTM" -> return ProjectHelper.parseNepalProjection(json)
                }
                return UtmAutoCrs()
            }
            return UtmAutoCrs()
        } catch (e: Exception) {
            e.printStackTrace()
            return UtmAutoCrs()
        }
    }

    fun parseEpsgCrs(json: String): EpsgProjectedCrs? {
        try {
            val obj = JSONObject(json)
            val keys = obj.names()!!
            var name = ""
            var code = 0
            for (i in 0 until keys.length()) {
                val key = keys.getString(i)
                if (key == "type" && obj.getString(key) != "EPSG") {
                    throw Exception("Invalid projection type!")
                }
                if (key == "name") {
                    name = obj.getString(key)
                } else if (key == "code") {
                    code = obj.getInt(key)
                }
            }
            var match: EpsgCrsName? = null
            for (item in EpsgCrsName.entries) {
                if (item.code == code) {
                    match = item
                    break
                }
            }
            // A code not found in EpsgCrsName.entries still builds a CRS, but with an empty
            // unit.
            val unit = if (match != null) match.unit else ""
            // A missing name stays empty and a missing code stays 0; a type other than "EPSG", or
            // an object with no keys, makes the function return null.
            return EpsgProjectedCrs(name, code, unit)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Exceptions are not caught here: malformed JSON, an empty object, or boundingBox entries that
     * are not parsed as Double make this throw.
     */
    fun parseSelectionItem(json: String): MapEntityInfoPointer {
        val obj = JSONObject(json)
        val keys = obj.names()!!
        val item = MapEntityInfoPointer()
        for (i in 0 until keys.length()) {
            // Unknown keys are ignored, so fields absent from the JSON keep their
            // MapEntityInfoPointer defaults.
            val key = keys.getString(i) ?: continue
            when (key) {
                "vertexId" -> item.vertexId = obj.getString(key)
                "entityType" -> {
                    val label = obj.getString(key)
                    // Labels are matched case-insensitively; an unmatched label leaves
                    // PointFeature.
                    var entityType = EntityType.PointFeature
                    for (type in EntityType.entries) {
                        if (type.label.equals(label, ignoreCase = true)) {
                            entityType = type
                            break
                        }
                    }
                    item.entityType = entityType
                }
                "boundingBox" -> {
                    // Exactly four numeric entries are read in order and cast to Double, so a
                    // whole-number entry parsed as an integer fails the cast.
                    val values: JSONArray = obj.getJSONArray(key)
                    item.boundingBox = GeoBounds(
                        values.get(0) as Double,
                        values.get(1) as Double,
                        values.get(2) as Double,
                        values.get(3) as Double
                    )
                }
                "extLayerTableName" -> item.extLayerTableName = obj.getString(key)
                "featureId" -> item.featureId = obj.getString(key)
                "layerId" -> item.layerId = obj.getString(key)
                "seq" -> item.seq = obj.getInt(key)
                "label" -> item.label = obj.getString(key)
            }
        }
        return item
    }

}
