/*
 * Builds export files from a project into the export folder and returns the file written: a
 * project archive, zipped CSV or GeoJSON, a GPX file or a spreadsheet. export picks the branch by
 * mode after calling readProject. The table formats go through writeTables, which drives a
 * TableExporter sheet by sheet and then calls finish. GeoJSON and GPX are built here from the
 * inherited layer, photo and track lists, with geometry and feature assembling each GeoJSON
 * object. Every archive built in this class passes through zip, which keeps the first file of each
 * entry name and skips files that do not exist.
 */
package report

import app.callbacks.StorageDirs
import app.data.model.TrackPoint
import app.db.GeometryType
import app.export.BaseExporter
import app.export.DataExportSettings
import app.export.MapFeature
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import report.export.CsvExporter
import report.export.FastExcelExporter
import report.export.OdsExporter
import report.export.TableExporter
import report.export.XlsExporter

/**
 * The exports ExportWorker and FtpUploadWorker hand over by mode (ExportWorker's table):
 * without a mode the project archive (.swmz: the database as Projects/<name>.swm2 and the media
 * under Photos/, the layout project import reads back); 0 CSV, one file per sheet; 1 GeoJSON, one
 * file per layer plus photos and tracks; 2 GPX; 3 a spreadsheet in settings.extension (xlsx, xls or
 * ods). CSV and GeoJSON files are zipped together with the media files under Media/.
 */
class ReportExporter(settings: DataExportSettings, val mode: Int = -1) : BaseExporter(settings) {

    override fun export(): File {
        // readProject runs for every mode, but its file is only packed in the archive branch.
        val databaseFile = readProject()
        val dir = StorageDirs.exportDir
        dir.mkdirs()
        // Every output is named after settings.exportName, so a second export of the same kind
        // writes to the same path.
        val name = settings.exportName
        return when (mode) {
            0 -> {
                val csv = CsvExporter(this)
                writeTables(csv)
                // CsvExporter collects the files it wrote in csv.files; zipWithMedia packs them
                // and then deletes them, leaving only the .zip.
                zipWithMedia(File(dir, "$name.zip"), csv.files)
            }
            1 -> zipWithMedia(File(dir, "$name.zip"), writeGeoJson(dir))
            2 -> writeGpx(File(dir, "$name.gpx"))
            3 -> {
                // A blank extension falls back to xlsx, so exportName Survey gives Survey.xlsx;
                // file.extension then picks the writer, and any extension other than ods or xls
                // goes to FastExcelExporter.
                val file = File(dir, "$name.${settings.extension.ifBlank { "xlsx" }}")
                val writer = when (file.extension) {
                    "ods" -> OdsExporter(this, file)
                    "xls" -> XlsExporter(this, file)
                    else -> FastExcelExporter(this, file)
                }
                writeTables(writer)
                file
            }
            else -> {
                // The database always goes in under Projects/ with the .swm2 suffix, whatever the
                // file from readProject is called.
                val entries = arrayListOf("Projects/$name.swm2" to databaseFile)
                if (settings.exportMediaFiles) {
                    // Only plain files directly inside projectFile are added; subfolders are not
                    // walked, and a null projectFile or a null listing adds nothing.
                    projectFile?.listFiles()?.filter { it.isFile }?.forEach { entries.add("Photos/${it.name}" to it) }
                }
                zip(File(dir, "$name.swmz"), entries)
            }
        }
    }

    /** Sheets in the order photos, tracks, track points, feature points, then one per layer. */
    private fun writeTables(table: TableExporter) {
        // The photo, track and track-point sheets are skipped when their list is empty, so a
        // project without them gets no blank sheets; the feature points sheet depends only on its
        // setting.
        if (settings.exportPhotoPoints && mapPhotos.isNotEmpty()) table.writePhotos()
        if (settings.exportTrackLines && mapTracks.isNotEmpty()) table.writeTracks()
        if (settings.exportTrackPoints && mapTracks.isNotEmpty()) table.writeTrackPoints()
        if (settings.exportFeatureVertices) table.writeFeaturePoints()
        // filterLayers decides which layers get a sheet, and each is written after the fixed
        // sheets.
        filterLayers().forEach { table.writeLayer(it) }
        // finish is called once, after the last sheet.
        table.finish()
    }

    /** Zips files (deleted afterwards) and, when media export is on, the media files under Media/. */
    private fun zipWithMedia(target: File, files: List<File>): File {
        // Export files enter under their bare names and media under Media/<name>, so two media
        // files with the same name map to one entry and only the first is packed.
        val entries = files.map { it.name to it } + collectMediaFiles().map { "Media/${it.name}" to it }
        zip(target, entries)
        // The loose files are removed once they are in the archive, so the export folder keeps
        // only the zip.
        files.forEach { it.delete() }
        return target
    }

    private fun zip(target: File, entries: List<Pair<String, File>>): File {
        // Any earlier file at the target path is removed before the stream opens.
        target.delete()
        ZipOutputStream(FileOutputStream(target)).use { zos ->
            // A repeated entry name would throw, so only the first file of a name is added.
            for ((entryName, file) in entries.distinctBy { it.first }) {
                // A listed file that is missing is left out instead of failing the whole archive.
                if (!file.exists()) continue
                zos.putNextEntry(ZipEntry(entryName))
                file.inputStream().use { it.copyTo(zos) }
                zos.closeEntry()
            }
        }
        return target
    }

    /**
     * GeoJSON orders a position as longitude, latitude, then elevation.
     */
    private fun coordinate(p: TrackPoint) = JSONArray().put(p.lon).put(p.lat).put(p.elv)

    /**
     * coordinates is filled for every type, but a point uses only its first point; a polygon of
     * three vertices, like the test parcel, becomes a ring of four.
     */
    private fun geometry(type: GeometryType, points: List<TrackPoint>): JSONObject {
        val coordinates = JSONArray()
        points.forEach { coordinates.put(coordinate(it)) }
        return when (type) {
            GeometryType.Point -> JSONObject().put("type", "Point").put("coordinates", coordinate(points.first()))
            GeometryType.Line -> JSONObject().put("type", "LineString").put("coordinates", coordinates)
            // The ring is closed by repeating the first point.
            GeometryType.Polygon -> JSONObject().put("type", "Polygon")
                .put("coordinates", JSONArray().put(coordinates.put(coordinate(points.first()))))
        }
    }

    private fun feature(geometry: JSONObject, properties: JSONObject) =
        JSONObject().put("type", "Feature").put("geometry", geometry).put("properties", properties)

    /**
     * The whole collection is built in memory and written in one go; an empty list gives an empty
     * features array.
     */
    private fun writeCollection(file: File, features: List<JSONObject>): File {
        val array = JSONArray()
        features.forEach { array.put(it) }
        file.writeText(JSONObject().put("type", "FeatureCollection").put("features", array).toString())
        return file
    }

    /** One GeoJSON file per exported layer, and photos.geojson and tracks.geojson when chosen. */
    private fun writeGeoJson(dir: File): List<File> {
        val files = arrayListOf<File>()
        val fileNames = hashSetOf("PHOTOS", "TRACKS")
        for (layer in filterLayers()) {
            // A layer without features gets no file at all.
            if (layer.features.isEmpty()) continue
            val features = layer.features.map { f: MapFeature ->
                val properties = JSONObject().put("name", f.feature.name).put("remarks", f.feature.remarks)
                for (field in layer.attributeFields) {
                    // Every attribute field of the layer becomes a property, and a feature with no
                    // value for a field gets an empty string, so all features of a layer share the
                    // same keys.
                    properties.put(field.fieldName, f.attributeValues.firstOrNull { it.fieldId == field.uuid }?.value ?: "")
                }
                feature(geometry(layer.layer.geometryType, f.points), properties)
            }
            // Every character other than an ASCII letter, a digit, a dot or a hyphen becomes an
            // underscore, so Ponds+ and Ponds& both become Ponds_.
            val baseName = layer.layer.name.replace(Regex("[^a-zA-Z0-9.\\-]"), "_")
            // A name that another layer, photos or tracks already takes gets a counter, as in
            // the GeoPackage: Trees, Trees_1.
            var fileName = baseName
            var counter = 0
            // Names are compared uppercased, so a layer named photos cannot take photos.geojson;
            // for Ponds+ then Ponds&, the first gets Ponds_ and the second Ponds__1, since the
            // counter is appended to the base name.
            while (!fileNames.add(fileName.uppercase())) fileName = "${baseName}_${++counter}"
            files.add(writeCollection(File(dir, "$fileName.geojson"), features))
        }
        // The photo and track files use the same settings and emptiness checks as writeTables, and
        // their names were reserved in fileNames before any layer was named.
        if (settings.exportPhotoPoints && mapPhotos.isNotEmpty()) {
            files.add(writeCollection(File(dir, "photos.geojson"), mapPhotos.map {
                feature(geometry(GeometryType.Point, listOf(it.point)),
                    JSONObject().put("remarks", it.photo.remarks).put("photo", it.photo.photoPath)
                        .put("time", formatDate(it.point.time)))
            }))
        }
        if (settings.exportTrackLines && mapTracks.isNotEmpty()) {
            files.add(writeCollection(File(dir, "tracks.geojson"), mapTracks.map {
                feature(geometry(GeometryType.Line, it.points),
                    JSONObject().put("name", it.track.name).put("remarks", it.track.remarks).put("length", it.length()))
            }))
        }
        return files
    }

    /**
     * GPX 1.1: point features and photos as waypoints; line and polygon features and recorded
     * tracks as tracks of one segment.
     */
    private fun writeGpx(file: File): File {
        // Times are written in UTC with a literal Z, and Locale.US keeps the digits ASCII whatever
        // the device locale is.
        val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // & is replaced first; replacing it later would turn the & of &lt; and the other entities
        // into &amp;.
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        fun pointXml(tag: String, p: TrackPoint, name: String?, desc: String?) = buildString {
            // Every point carries ele and time; name is written only when given and desc only when
            // not blank, so track points get neither.
            append("<$tag lat=\"${p.lat}\" lon=\"${p.lon}\"><ele>${p.elv}</ele><time>${time.format(p.time)}</time>")
            if (name != null) append("<name>${esc(name)}</name>")
            if (!desc.isNullOrBlank()) append("<desc>${esc(desc)}</desc>")
            append("</$tag>")
        }
        fun trackXml(name: String, desc: String, points: List<TrackPoint>) =
            "<trk><name>${esc(name)}</name><desc>${esc(desc)}</desc><trkseg>" +
                points.joinToString("") { pointXml("trkpt", it, null, null) } + "</trkseg></trk>"

        val lines = arrayListOf("<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
            "<gpx version=\"1.1\" creator=\"${esc(settings.projectName)}\" xmlns=\"http://www.topografix.com/GPX/1/1\">")
        val layers = filterLayers()
        // All waypoints come before any track, as GPX 1.1 orders wpt before trk, and a point
        // feature gives its first point only.
        for (layer in layers.filter { it.layer.geometryType == GeometryType.Point }) {
            layer.features.forEach { lines.add(pointXml("wpt", it.points.first(), it.feature.name, it.feature.remarks)) }
        }
        if (settings.exportPhotoPoints) {
            // Photos become waypoints named by their photo path, with the remarks as the
            // description.
            mapPhotos.forEach { lines.add(pointXml("wpt", it.point, it.photo.photoPath, it.photo.remarks)) }
        }
        for (layer in layers.filter { it.layer.geometryType != GeometryType.Point }) {
            layer.features.forEach {
                // A polygon's track repeats its first vertex to close it, so the test parcel's
                // three vertices give four trkpt.
                val points = if (layer.layer.geometryType == GeometryType.Polygon) it.points + it.points.first() else it.points
                lines.add(trackXml(it.feature.name, it.feature.remarks, points))
            }
        }
        if (settings.exportTrackLines) {
            mapTracks.forEach { lines.add(trackXml(it.track.name, it.track.remarks, it.points)) }
        }
        lines.add("</gpx>")
        // Lines are joined with CRLF, and the file ends without a trailing line break.
        file.writeText(lines.joinToString("\r\n"))
        return file
    }
}
