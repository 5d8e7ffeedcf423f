/*
 * Lays out a project's export data as spreadsheet tables, and leaves the actual cell output to
 * subclasses through startSheet, writeCell, writeNumber, nextRow and finish. Each write method
 * opens one sheet, writes a bold header row, then writes one row per item. Within each method, the
 * header calls and the value calls must keep the same order and count, or the columns drift out of
 * line. X and Y columns appear only when the open project has a projection, which is checked once
 * at construction. Layer sheets get sanitized, unique names that are tracked in sheetNames, and
 * that set already reserves the four fixed sheet names.
 */
package report.export

import app.callbacks.requireValue
import android.util.Log
import app.callbacks.LoadingDialogs
import app.db.GeometryType
import app.export.BaseExporter
import app.export.MapLayer
import app.export.WktFormatter
import app.geo2.LatLngAlt
import app.geo2.Vec2
import app.util.round

/**
 * exporter supplies the filtered layers, photos, tracks and date formatting that every sheet reads
 * from.
 */
abstract class TableExporter(val exporter: BaseExporter) {

    /**
     * Read once, when the exporter is built. requireValue is tried only when openProject currently
     * holds no value.
     */
    val projection = (LoadingDialogs.openProject.value ?: LoadingDialogs.openProject.requireValue())
        .projection.value
    /**
     * Adds X and Y to both the header row and every data row. Every header check must match its
     * row check.
     */
    val hasProjection = projection != null

    /**
     * Without a projection this returns a zero vector, but callers call it only when hasProjection
     * is true, so that fallback never reaches a cell.
     */
    fun projectPoint(point: LatLngAlt): Vec2 {
        val proj = projection
        return if (proj != null) proj.project(point.lat, point.lng) else Vec2(0.0, 0.0, 0.0)
    }

    /** Sheet names in use, upper-cased: the fixed sheets and the layers written so far. */
    private val sheetNames = hashSetOf("FEATURE_POINTS", "PHOTOS", "TRACK_POINTS", "TRACKS")

    /**
     * Usage implies this contract: writeCell and writeNumber each fill one cell and move one
     * column right, and nextRow starts the next row at the first column.
     */
    abstract fun startSheet(name: String)
    abstract fun writeCell(text: String, isBold: Boolean)
    abstract fun writeNumber(number: Double)
    abstract fun nextRow()

    /**
     * Writes one row per point of every feature in every filtered layer, so a line feature with
     * five points gives five rows. There are 19 columns, or 21 with X and Y.
     */
    fun writeFeaturePoints() {
        startSheet("FEATURE_POINTS")
        writeCell("Layer", true)
        writeCell("Feature Name", true)
        writeCell("Time", true)
        writeCell("Geometry", true)
        writeCell("Lat", true)
        writeCell("Lon", true)
        if (hasProjection) {
            writeCell("X", true)
            writeCell("Y", true)
        }
        writeCell("Elevation", true)
        writeCell("Ortho Height", true)
        writeCell("Instrument Ht", true)
        writeCell("Fix ID", true)
        writeCell("Speed", true)
        writeCell("Bearing", true)
        writeCell("Horizontal Accuracy", true)
        writeCell("Vertical Accuracy", true)
        writeCell("PDOP", true)
        writeCell("HDOP", true)
        writeCell("VDOP", true)
        writeCell("Satellites in View", true)
        writeCell("Satellites in Use", true)
        nextRow()
        // Only the layers that exporter.filterLayers returns appear here.
        exporter.filterLayers().forEach { layer ->
            layer.features.forEach { feature ->
                feature.points.forEach { point ->
                    val geometry = WktFormatter.point(point)
                    writeCell(layer.layer.name, false)
                    writeCell(feature.feature.name, false)
                    writeCell(exporter.formatDate(point.time), false)
                    writeCell(geometry, false)
                    // Latitude and longitude use round(9), while the metric values below use
                    // round(3).
                    writeNumber(point.lat.round(9))
                    writeNumber(point.lon.round(9))
                    if (hasProjection) {
                        val projected = projectPoint(point.toPosition())
                        writeNumber(projected.x.round(3))
                        writeNumber(projected.y.round(3))
                    }
                    writeNumber(point.elv.round(3))
                    writeNumber(point.orthoHeight.round(3))
                    writeNumber(point.instrumentHeight.round(3))
                    writeNumber(point.fixQuality.toDouble())
                    writeNumber(point.speed.round(3))
                    writeNumber(point.bearing.round(3))
                    writeNumber(point.accuracyH.round(3))
                    writeNumber(point.accuracyV.round(3))
                    val posData = point.getPosData()
                    // The position data holds text. A missing key or text that doesn't parse is
                    // written as 0.0; for example, an HDOP of "n/a" gives 0.0, so it reads the
                    // same as a real zero.
                    val pdop = posData["PDOP"]?.toDoubleOrNull()?.round(2) ?: 0.0
                    val hdop = posData["HDOP"]?.toDoubleOrNull()?.round(2) ?: 0.0
                    val vdop = posData["VDOP"]?.toDoubleOrNull()?.round(2) ?: 0.0
                    val viewed = posData["SatellitesInView"]?.toDoubleOrNull() ?:   0.0
                    val used = posData["SatellitesInUse"]?.toDoubleOrNull() ?:  0.0
                    writeNumber(pdop)
                    writeNumber(hdop)
                    writeNumber(vdop)
                    writeNumber(viewed)
                    writeNumber(used)
                    nextRow()
                }
            }
        }
    }

    /**
     * Writes one sheet for a layer with one row per feature. Point layers add position and quality
     * columns taken from the feature's first point. Each attribute field then adds a column.
     */
    fun writeLayer(layer: MapLayer) {
        Log.e("XLS_ODS", "Exporting layer ${layer.layer.name}")
        val isPointLayer = layer.layer.geometryType == GeometryType.Point
        val name = layer.layer.name
        // Every character other than ASCII letters, digits, dot or hyphen becomes an underscore.
        // For example, "Trees & Shrubs" becomes "Trees___Shrubs". A name that is already taken
        // gets a counter: Trees, Trees_1.
        val name2 = name.replace(Regex("[^a-zA-Z0-9.\\-]"), "_")
        var sheetName = name2
        var counter = 0
        // The set stores names upper-cased, so "trees" clashes with an earlier "Trees", and a
        // layer named "Photos" is written as "Photos_1" because PHOTOS is reserved.
        while (!sheetNames.add(sheetName.uppercase())) sheetName = "${name2}_${++counter}"
        startSheet(sheetName)
        // Point layers show the feature's rowId as a number under ID. Other layers show the
        // feature name as text.
        writeCell(if (isPointLayer) "ID" else "Name", true)
        writeCell("Remarks", true)
        writeCell("Time", true)
        writeCell("Geometry", true)
        if (isPointLayer) {
            writeCell("Latitude", true)
            writeCell("Longitude", true)
            if (hasProjection) {
                writeCell("X", true)
                writeCell("Y", true)
            }
            writeCell("Elevation", true)
            writeCell("Ortho Height", true)
            writeCell("Instrument Ht", true)
            writeCell("Fix ID", true)
            writeCell("Speed", true)
            writeCell("Bearing", true)
            writeCell("Horizontal Accuracy", true)
            writeCell("Vertical Accuracy", true)
            writeCell("PDOP", true)
            writeCell("HDOP", true)
            writeCell("VDOP", true)
            writeCell("Satellites in View", true)
            writeCell("Satellites in Use", true)
        }
        // The attribute headers follow attributeFields order, and the values at the end of each
        // row are written in that same order.
        layer.attributeFields.forEach { field ->
            writeCell(field.fieldName, true)
        }
        nextRow()
        layer.features.forEach { featureWithAttributes ->
            val points = featureWithAttributes.points
            val feature = featureWithAttributes.feature
            // A feature with no points gets no row at all, so the row count can be lower than the
            // feature count.
            if(points.isNotEmpty()) {
                // Point geometry uses only the first point and Line uses every point. Polygon
                // closes its ring by repeating the first coordinate, so points A, B, C become
                // "POLYGON Z (A,B,C,A)".
                val geometry =  when(layer.layer.geometryType) {
                    GeometryType.Point ->
                        WktFormatter.point(points.first())

                    GeometryType.Line ->
                        WktFormatter.lineString(points)

                    GeometryType.Polygon -> {
                        if (points.isEmpty()) "POLYGON Z ()" else {
                            val closedPoints = points.map {
                                WktFormatter.formatCoord(it.lat,it.lon, it.elv)
                            } +
                                    listOf(WktFormatter.formatCoord(
                                        points.first().lat, points.first().lon, points.first().elv
                                    ))
                            "POLYGON Z (" + closedPoints.joinToString(",") + ")"
                        }
                    }
                }
                // The feature's time is taken from its first point.
                val date = exporter.formatDate(points.first().time)

                if (isPointLayer) writeNumber(feature.rowId.toDouble())
                else writeCell(feature.name, false)

                writeCell(feature.remarks, false)
                writeCell(date, false)
                writeCell(geometry, false)
                if (isPointLayer) {
                    val point = points[0]
                    // Latitude and longitude are written here as stored, without round.
                    writeNumber(point.lat)
                    writeNumber(point.lon)
                    if (hasProjection) {
                        val projected = projectPoint(point.toPosition())
                        writeNumber(projected.x.round(3))
                        writeNumber(projected.y.round(3))
                    }
                    writeNumber(point.elv.round(3))
                    writeNumber(point.orthoHeight.round(3))
                    writeNumber(point.instrumentHeight.round(3))
                    writeNumber(point.fixQuality.toDouble())
                    writeNumber(point.speed.round(3))
                    writeNumber(point.bearing.round(3))
                    writeNumber(point.accuracyH.round(3))
                    writeNumber(point.accuracyV.round(3))
                    val posData = point.getPosData()
                    val pdop = posData["PDOP"]?.toDoubleOrNull()?.round(2) ?: 0.0
                    val hdop = posData["HDOP"]?.toDoubleOrNull()?.round(2) ?: 0.0
                    val vdop = posData["VDOP"]?.toDoubleOrNull()?.round(2) ?: 0.0
                    val viewed = posData["SatellitesInView"]?.toDoubleOrNull() ?:   0.0
                    val used = posData["SatellitesInUse"]?.toDoubleOrNull() ?: 0.0
                    writeNumber(pdop)
                    writeNumber(hdop)
                    writeNumber(vdop)
                    writeNumber(viewed)
                    writeNumber(used)
                }
                // Each field looks for the value whose fieldId equals the field's uuid, and the
                // first match wins. If there is no match, an empty cell is written so the later
                // columns stay aligned.
                layer.attributeFields.forEach { field ->
                    val attributeValue = featureWithAttributes.attributeValues.firstOrNull {
                        it.fieldId == field.uuid
                    }
                    writeCell(attributeValue?.value ?: "", false)
                }
                nextRow()
            }
        }
    }

    /**
     * Writes one row per map photo. There are 9 columns, or 11 with X and Y.
     */
    fun writePhotos() {
        Log.e("XLS_ODS", "Exporting photos")
        startSheet("PHOTOS")
        writeCell("Time", true)
        writeCell("Geometry", true)
        writeCell("Latitude", true)
        writeCell("Longitude", true)
        if (hasProjection) {
            writeCell("X", true)
            writeCell("Y", true)
        }
        writeCell("Elevation", true)
        writeCell("Remarks", true)
        writeCell("Photo File", true)
        nextRow()
        exporter.mapPhotos.forEach {
            val point = it.point
            val photo = it.photo
            val time = exporter.formatDate(point.time)
            val geometry = WktFormatter.point(point)
            writeCell(time, false)
            writeCell(geometry, false)
            writeNumber(point.lat.round(9))
            writeNumber(point.lon.round(9))
            if (hasProjection) {
                val projected = projectPoint(point.toPosition())
                writeNumber(projected.x.round(3))
                writeNumber(projected.y.round(3))
            }
            // Elevation is written as stored, without round.
            writeNumber(point.elv)
            writeCell(photo.remarks, false)
            // Written as text, as it is held in photoPath.
            writeCell(photo.photoPath, false)
            nextRow()
        }
    }

    /**
     * Writes one row per point of every track. It has the same layout as FEATURE_POINTS, but a
     * single Track Name column replaces Layer and Feature Name, which gives 18 columns, or 20 with
     * X and Y.
     */
    fun writeTrackPoints() {
        Log.e("XLS_ODS", "Exporting track points")
        startSheet("TRACK_POINTS")
        writeCell("Track Name", true)
        writeCell("Time", true)
        writeCell("Geometry", true)
        writeCell("Lat", true)
        writeCell("Lon", true)
        if (hasProjection) {
            writeCell("X", true)
            writeCell("Y", true)
        }
        writeCell("Elevation", true)
        writeCell("Ortho Height", true)
        writeCell("Instrument Ht", true)
        writeCell("Fix ID", true)
        writeCell("Speed", true)
        writeCell("Bearing", true)
        writeCell("Horizontal Accuracy", true)
        writeCell("Vertical Accuracy", true)
        writeCell("PDOP", true)
        writeCell("HDOP", true)
        writeCell("VDOP", true)
        writeCell("Satellites in View", true)
        writeCell("Satellites in Use", true)
        nextRow()
        exporter.mapTracks.forEach { mapTrack ->
            mapTrack.points.forEach { point ->
                val geometry = WktFormatter.point(point)
                writeCell(mapTrack.track.name, false)
                writeCell(exporter.formatDate(point.time), false)
                writeCell(geometry, false)
                writeNumber(point.lat.round(9))
                writeNumber(point.lon.round(9))
                if (hasProjection) {
                    val projected = projectPoint(point.toPosition())
                    writeNumber(projected.x.round(3))
                    writeNumber(projected.y.round(3))
                }
                writeNumber(point.elv.round(3))
                writeNumber(point.orthoHeight.round(3))
                writeNumber(point.instrumentHeight.round(3))
                writeNumber(point.fixQuality.toDouble())
                writeNumber(point.speed.round(3))
                writeNumber(point.bearing.round(3))
                writeNumber(point.accuracyH.round(3))
                writeNumber(point.accuracyV.round(3))
                val posData = point.getPosData()
                val pdop = posData["PDOP"]?.toDoubleOrNull()?.round(2) ?: 0.0
                val hdop = posData["HDOP"]?.toDoubleOrNull()?.round(2) ?: 0.0
                val vdop = posData["VDOP"]?.toDoubleOrNull()?.round(2) ?: 0.0
                val viewed = posData["SatellitesInView"]?.toDoubleOrNull() ?: 0.0
                val used = posData["SatellitesInUse"]?.toDoubleOrNull() ?:   0.0
                writeNumber(pdop)
                writeNumber(hdop)
                writeNumber(vdop)
                writeNumber(viewed)
                writeNumber(used)
                nextRow()
            }
        }
    }

    /**
     * Writes one row per track, with all its points joined into one line string.
     */
    fun writeTracks() {
        Log.e("XLS_ODS", "Exporting tracks")
        startSheet("TRACKS")
        writeCell("Name", true)
        writeCell("Geometry", true)
        writeCell("Remarks", true)
        writeCell("Color", true)
        writeCell("Length", true)
        nextRow()
        exporter.mapTracks.forEach { mapTrack ->
            val track = mapTrack.track
            val geometry = WktFormatter.lineString(mapTrack.points)
            writeCell(track.name, false)
            writeCell(geometry, false)
            writeCell(track.remarks, false)
            // Integer.toHexString drops leading zeros and uses two's-complement digits, so an
            // opaque color such as 0xFF3366CC becomes FF3366CC. The substring calls need at least
            // six digits.
            val color = Integer.toHexString(track.color)
                .uppercase()
                .let {
                    // hex color split into its two-digit channel groups
                    it.substring(0,2) + it.substring(2,4) + it.substring(4,6) + it.substring(6)
                }
            writeCell(color, false)
            // The length comes from mapTrack.length() and is written as a number cell.
            writeNumber(mapTrack.length())
            nextRow()
        }
    }

    /**
     * Called once all the wanted sheets have been written, so the subclass can complete its
     * output.
     */
    abstract fun finish()
}
