/*
 * Exports a project as shapefiles packed into one zip archive. export() first loads the project.
 * It then writes a .shp/.shx/.dbf/.prj set into StorageDirs.exportDir for each enabled group:
 * photo points, track points, track lines, and each filtered layer with its vertices. Each group
 * can be written in 2D and in 3D. The companion helpers return the files they wrote, and export()
 * collects them. After that it writes FieldMap.csv, zips the collected files and optionally the
 * media, and deletes the loose files so only the zip remains. fieldMap must be assigned before
 * export() runs, because its text is read to build the CSV.
 */
package app.export3

import app.callbacks.StorageDirs
import app.callbacks.UnitFormatter
import app.codec.ByteWriter
import app.codec.TypedWrapper
import app.export.BaseExporter
import app.export.DataExportSettings
import app.export.MapLayer
import app.geo2.LatLngAlt
import app.io.deleteFile
import app.map.MultiRoleHandler
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.ByteOrder
import java.util.ArrayList
import java.util.HashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.NoWhenBranchMatchedException
import np.com.softwel.swmaps.libs.dbflib.CorruptedTableException
import np.com.softwel.swmaps.libs.dbflib.DataMismatchException
import np.com.softwel.swmaps.libs.dbflib.Field
import np.com.softwel.swmaps.libs.dbflib.IfNonExistent
import np.com.softwel.swmaps.libs.dbflib.InvalidFieldLengthException
import np.com.softwel.swmaps.libs.dbflib.InvalidFieldTypeException
import np.com.softwel.swmaps.libs.dbflib.Record
import np.com.softwel.swmaps.libs.dbflib.Table
import np.com.softwel.swmaps.libs.dbflib.Type
import np.com.softwel.swmaps.libs.dbflib.Value
import np.com.softwel.swmaps.libs.dbflib.ValueTooLargeException
import np.com.softwel.swmaps.libs.dbflib.Version
import app.util.DisplayScale
import java.io.IOException

class ShapefileExporter(settings: DataExportSettings) : BaseExporter(settings) {

    @Throws(IOException::class, CorruptedTableException::class, DataMismatchException::class,
            InvalidFieldLengthException::class, InvalidFieldTypeException::class, ValueTooLargeException::class)
    /**
     * Returns the zip file named after settings.exportName. Files enter the archive in the order
     * they were collected, and every entry sits at the archive root except media, which go under
     * Media/.
     */
    override fun export(): File {
        // Must run before anything else here. mapPhotos, mapTracks and the layers used below come
        // from the project it loads.
        readProject()

        // Media are collected even when exportMediaFiles is off. They are only written to the zip
        // further down if that flag is set.
        val mediaFiles = collectMediaFiles()
        val files = arrayListOf<File>()

        val vertices = settings.exportFeatureVertices
        val export3D = settings.export3D
        val export2D = settings.export2D
        val photos = settings.exportPhotoPoints

        // Export map photos
        if (photos && mapPhotos.isNotEmpty()) {
            // Points are built in the same order as mapPhotos, which the DBF loop below also
            // walks. That keeps DBF row i paired with shape record i.
            val points = mapPhotos.map { it.point.toPosition() }

            val array = if (points.isEmpty()) arrayListOf() else {
                val shp = File(StorageDirs.exportDir, "photos.shp")
                val shx = File(StorageDirs.exportDir, "photos.shx")
                val dbf = File(StorageDirs.exportDir, "photos.dbf")
                val prj = File(StorageDirs.exportDir, "photos.prj")

                val fields = arrayListOf<Field>()
                // 254 characters is the widest CHARACTER field used anywhere in this exporter.
                val stringLength = 254
                fields.add(Field("PATH", Type.CHARACTER, stringLength))
                fields.add(Field("REMARKS", Type.CHARACTER, stringLength))
                fields.add(Field("REC_TIME", Type.CHARACTER, stringLength))
                fields.add(Field("LATITUDE", Type.FLOAT, 20, 6))
                fields.add(Field("LONGITUDE", Type.FLOAT, 20, 6))
                fields.add(Field("ELEVATION", Type.FLOAT, 20, 6))

                // Any stale table is removed first, so the CREATE open below starts from an empty
                // table rather than one left over from an earlier export.
                deleteFile(dbf)
                val dbfFile = Table(dbf, Version.DBASE_4, fields)
                dbfFile.open(IfNonExistent.CREATE)

                for (photoFile in mapPhotos) {
                    val photo = photoFile.photo
                    val point = photoFile.point

                    val values: MutableMap<String, Value> = HashMap()
                    // The stored path points into the Media/ folder that media files are zipped
                    // into at the end of export().
                    values["PATH"] = np.com.softwel.swmaps.libs.dbflib.StringValue("/Media/" + photo.photoPath)
                    values["REMARKS"] = np.com.softwel.swmaps.libs.dbflib.StringValue(photo.remarks.trim())
                    values["REC_TIME"] = np.com.softwel.swmaps.libs.dbflib.StringValue(UnitFormatter.formatTimestamp(point.time))
                    values["LATITUDE"] = np.com.softwel.swmaps.libs.dbflib.NumberValue(point.lat)
                    values["LONGITUDE"] = np.com.softwel.swmaps.libs.dbflib.NumberValue(point.lon)
                    values["ELEVATION"] = np.com.softwel.swmaps.libs.dbflib.NumberValue(point.elv)
                    dbfFile.addRecord(Record(values))
                }
                // The table must be closed before the shape files are written and before the zip
                // reads the .dbf back.
                dbfFile.close()

                // The last argument is 1 wherever writePoints follows and 0 wherever
                // writePolylines follows; polygons use 2. The false flag keeps elevation in photo
                // shapes, and there is no 2D variant for photos.
                val shpWriter = ShapefileWriter(shp, shx, prj, false, 1)
                shpWriter.writePoints(points)

                // Groups always come back in the order shp, shx, dbf, prj.
                arrayListOf(shp, shx, dbf, prj)
            }

            files.addAll(array)
        }

        val trackLines = settings.exportTrackLines
        // Tracks are checked once here. The helpers below read mapTracks again themselves.
        val track = mapTracks

        // Export track points
        if (settings.exportTrackPoints && track.isNotEmpty()) {
            // 2d
            if (export2D) files.addAll(exportTrackPoints(true))

            // 3d
            if (export3D) files.addAll(exportTrackPoints(false))
        }

        // Track lines follow the same pattern as track points: the 2D set gets a "_2d" suffix, and
        // the 3D set keeps the plain name.
        if (trackLines && track.isNotEmpty()) {
            // 2d
            if (export2D) files.addAll(exportTracks(true))

            // 3d
            if (export3D) files.addAll(exportTracks(false))
        }

        // For each layer, the 2D set is written before the 3D set, and a layer's vertices come
        // right after its geometry. For a layer "Roads" with both modes and vertices on, the order
        // is Roads_2d, Roads_vertices_2d, Roads, Roads_vertices.
        val map = filterLayers().iterator()
        while (map.hasNext()) {
            val layer = map.next()
            if (export2D) {
                val exportLayer = exportLayer(layer, true)
                files.addAll(exportLayer)
                if (vertices) {
                    val exportVertices = exportVertices(layer, true)
                    files.addAll(exportVertices)
                }
            }

            if (export3D) {
                val exportLayer = exportLayer(layer,  false)
                files.addAll(exportLayer)
                if (vertices) {
                    val exportVertices = exportVertices(layer, false)
                    files.addAll(exportVertices)
                }
            }
        }

        val csv = File(StorageDirs.exportDir, "FieldMap.csv")
        // fieldMap.target has to hold a StringBuilder or the cast throws. Its lines are rejoined
        // with CRLF, so the CSV has Windows line endings whatever separators the builder held.
        val text = (fieldMap.target as StringBuilder).lines().joinToString("\r\n")

        val osw = OutputStreamWriter(FileOutputStream(csv))
        val bw = BufferedWriter(osw)
        bw.write(text)
        bw.close()

        files.add(csv)

        // Any earlier zip with the same export name is deleted and replaced.
        val zip = File(StorageDirs.exportDir, "${settings.exportName}.zip")
        deleteFile(zip)
        zip.createNewFile()

        val zipOut = ZipOutputStream(BufferedOutputStream(FileOutputStream(zip)))

        for (file in files) {
            // Entries use only the file name, so two collected files with the same name would
            // produce duplicate entry names.
            val zipEntry = ZipEntry(file.name)
            zipOut.putNextEntry(zipEntry)

            // Each file is read whole into memory in one buffer sized from its length.
            val buffer = ByteArray(file.length().toInt())

            FileInputStream(file).read(buffer)
            zipOut.write(buffer)
            zipOut.closeEntry()
        }

        // Zip media files
        if (settings.exportMediaFiles) for (mediaFile in mediaFiles) {
            zipOut.putNextEntry(ZipEntry("Media/" + mediaFile.name))

            val buffer = ByteArray(mediaFile.length().toInt())

            FileInputStream(mediaFile).read(buffer)
            zipOut.write(buffer)
            zipOut.closeEntry()
        }

        zipOut.close()

        // Only the intermediate export files are deleted here, after the zip is closed. Media
        // originals and the zip itself are left in place.
        for (file in files) {
            deleteFile(file)
        }

        return zip
    }

    /**
     * Assigned from outside before export() is called. Reading it earlier throws, because it is
     * lateinit.
     */
    lateinit var fieldMap: TypedWrapper

    companion object {

        @Throws(IOException::class)
        private fun ShapefileExporter.exportVertices(layer: MapLayer, force2D: Boolean): ArrayList<File> {
            var name = layer.layer.name + "_vertices"
            if (force2D) name += "_2d"

            val lines = layer.features.map { feature ->
                feature.points.map { it.toPosition() }
            }

            val verticesArray = ArrayList(lines)
            val verticesList = arrayListOf<LatLngAlt>()
            // Flattens the points feature by feature. A layer whose features have 3, 0 and 2
            // points gives 5 vertices in that order.
            verticesArray.forEach { verticesList.addAll(it) }

            if (verticesList.isEmpty()) {
                return arrayListOf()
            }

            // Every character other than an ASCII letter, digit, dot or hyphen becomes an
            // underscore. For example, "Road Lines" with force2D gives "Road_Lines_vertices_2d".
            name = name.replace("[^a-zA-Z0-9.\\-]".toRegex(), "_")

            val shp = File(StorageDirs.exportDir, "$name.shp")
            val shx = File(StorageDirs.exportDir, "$name.shx")
            val dbf = File(StorageDirs.exportDir, "$name.dbf")
            val prj = File(StorageDirs.exportDir, "$name.prj")

            // Write DBF
            MultiRoleHandler(this, dbf).exportLayerToDbf(layer, true)

            // Write SHP and SHX
            val shpWriter = ShapefileWriter(shp, shx, prj, force2D, 1)
            shpWriter.writePoints(verticesList)

            return arrayListOf(shp, shx, dbf, prj)
        }

        @Throws(IOException::class)
        private fun ShapefileExporter.exportLayer(mapLayer: MapLayer, force2D: Boolean): ArrayList<File> {
            var fileName = mapLayer.layer.name
            if (force2D) fileName += "_2d"

            val lines = mapLayer.features.map { feature ->
                feature.points.map { it.toPosition() }
            }

            val polygons = ArrayList(lines)

            if (polygons.isEmpty()) {
                return arrayListOf()
            }

            // The file name is sanitised after the "_2d" suffix is added, with the same rule
            // exportVertices uses.
            fileName = fileName.replace("[^a-zA-Z0-9.\\-]".toRegex(), "_")

            val shp = File(StorageDirs.exportDir, "$fileName.shp")
            val shx = File(StorageDirs.exportDir, "$fileName.shx")
            val dbf = File(StorageDirs.exportDir, "$fileName.dbf")
            val prj = File(StorageDirs.exportDir, "$fileName.prj")

            // Write DBF
            MultiRoleHandler(this, dbf).exportLayerToDbf(mapLayer)

            // Write SHP and SHX, by geometry type ordinal: point, polyline, polygon
            when (mapLayer.layer.geometryType.ordinal) {
                // Point layers keep only the first point of each feature. Features with no points
                // are dropped, so there can be fewer point records than features.
                0 -> {
                    val shpWriter = ShapefileWriter(shp, shx, prj, force2D, 1)

                    // Points
                    val pointsList = arrayListOf<LatLngAlt>()
                    for (coordinates in polygons) {
                        if (coordinates.isNotEmpty()) pointsList.add(coordinates[0])
                    }

                    shpWriter.writePoints(pointsList)
                }
                1 -> {
                    val shpWriter = ShapefileWriter(shp, shx, prj, force2D, 0)
                    shpWriter.writePolylines(polygons)
                }
                2 -> { // Polygon
                    val shpWriter = ShapefileWriter(shp, shx, prj, force2D, 2)
                    // Projection output is requested here explicitly, because this branch
                    // assembles the .shp and .shx bytes by hand instead of calling a write method.
                    shpWriter.writeProjection()
                    val shpRecords = arrayListOf<Byte>()
                    val shxRecords = arrayListOf<Byte>()
                    val shpBytes = arrayListOf<Byte>()
                    val shxBytes = arrayListOf<Byte>()
                    // The header bounds cover every feature in the layer. Each record also carries
                    // its own bounds, computed further down.
                    val mapBounds = ShapefileWriter.boundsOfLines(polygons)
                    // Record numbers start at 1 and only advance for written records. Skipped
                    // empty features therefore leave no gaps in the numbering.
                    var recordNumber = 1
                    for (coordinates in polygons) {
                        if (coordinates.isEmpty()) continue

                        // Write shx offset
                        val offset = shpBytes.size / 2 + 50

                        // Write shp
                        val rawRecords = arrayListOf<Byte>()

                        // Write record header
                        val shapeType = shpWriter.shapeType()
                        // Every record body opens with the writer's shape type, stored
                        // little-endian.
                        ByteWriter.writeIntBytes(rawRecords, shapeType, ByteOrder.LITTLE_ENDIAN)

                        val bounds = ShapefileWriter.boundsOfPoints(coordinates)

                        // Write bounds
                        ByteWriter.writeDoubleBytes(rawRecords, bounds.minLng)
                        ByteWriter.writeDoubleBytes(rawRecords, bounds.minLat)
                        ByteWriter.writeDoubleBytes(rawRecords, bounds.maxLng)
                        ByteWriter.writeDoubleBytes(rawRecords, bounds.maxLat)

                        // Write part count
                        ByteWriter.writeIntBytes(rawRecords, 1, ByteOrder.LITTLE_ENDIAN)

                        // Write point count
                        ByteWriter.writeIntBytes(rawRecords, coordinates.size + 1, ByteOrder.LITTLE_ENDIAN)

                        // Part start index
                        ByteWriter.writeIntBytes(rawRecords, 0, ByteOrder.LITTLE_ENDIAN)

                        // Part points
                        for (coordinate in coordinates) {
                            ByteWriter.writeDoubleBytes(rawRecords, coordinate.lng)
                            ByteWriter.writeDoubleBytes(rawRecords, coordinate.lat)
                        }

                        // Close polygon
                        ByteWriter.writeDoubleBytes(rawRecords, coordinates[0].lng)
                        ByteWriter.writeDoubleBytes(rawRecords, coordinates[0].lat)

                        // If 3D
                        if (!shpWriter.force2D) {
                            // Min and max altitude
                            ByteWriter.writeDoubleBytes(rawRecords, bounds.minAlt)
                            ByteWriter.writeDoubleBytes(rawRecords, bounds.maxAlt)

                            // Altitude for each point in the line
                            for (coordinate in coordinates) {
                                ByteWriter.writeDoubleBytes(rawRecords, coordinate.alt)
                            }

                            // Altitude for last point
                            ByteWriter.writeDoubleBytes(rawRecords, coordinates[0].alt)

                            // Write allowed measure range
                            ByteWriter.writeDoubleBytes(rawRecords, 0.0)
                            ByteWriter.writeDoubleBytes(rawRecords, 0.0)

                            // Measure for each point
                            for (coordinate in coordinates) {
                                ByteWriter.writeDoubleBytes(rawRecords, 0.0)
                            }

                            // Measure for last point
                            ByteWriter.writeDoubleBytes(rawRecords, 0.0)
                        }

                        // Write content length
                        ByteWriter.writeIntBytes(shpBytes, recordNumber, ByteOrder.BIG_ENDIAN)
                        ByteWriter.writeIntBytes(shpBytes, rawRecords.size / 2, ByteOrder.BIG_ENDIAN)

                        shpBytes.addAll(rawRecords)

                        // Write shx content
                        ByteWriter.writeIntBytes(shxBytes, offset, ByteOrder.BIG_ENDIAN)
                        // The index entry holds the same offset and length as the .shp record
                        // header, also big-endian.
                        ByteWriter.writeIntBytes(shxBytes, rawRecords.size / 2, ByteOrder.BIG_ENDIAN)

                        recordNumber++
                    }

                    // Write SHP
                    shpWriter.writeHeader(shpRecords, shpBytes.size / 2, mapBounds)

                    // Write SHX
                    shpWriter.writeHeader(shxRecords, shxBytes.size / 2, mapBounds)

                    // Each file is written with its header first and its records after, into the
                    // paths held by the writer.
                    var outputStream = FileOutputStream(shpWriter.shpFile)
                    ShapefileWriter.writeBytes(outputStream, shpRecords)
                    ShapefileWriter.writeBytes(outputStream, shpBytes)
                    outputStream.close()

                    outputStream = FileOutputStream(shpWriter.shxFile)
                    ShapefileWriter.writeBytes(outputStream, shxRecords)
                    ShapefileWriter.writeBytes(outputStream, shxBytes)
                    outputStream.close()
                }
                else -> throw NoWhenBranchMatchedException()
            }

            return arrayListOf(shp, shx, dbf, prj)
        }

        @Throws(IOException::class, ValueTooLargeException::class, DataMismatchException::class,
                InvalidFieldTypeException::class, InvalidFieldLengthException::class,
                CorruptedTableException::class)
        /**
         * Writes each track as one polyline, named "tracks" or "tracks_2d", with a DBF holding
         * name, length, remarks and time. The early return fires only when there are no tracks.
         * Tracks that exist but have no points still reach writePolylines, while the DBF loop
         * skips them.
         */
        private fun ShapefileExporter.exportTracks(force2D: Boolean): ArrayList<File> {
            val track = mapTracks
            val lines = track.map { trackFile ->
                val points = trackFile.points
                points.map { it.toPosition() }
            }

            var name = "tracks"
            if (force2D) name += "_2d"

            val polylines = ArrayList(lines)

            if (polylines.isEmpty()) {
                return arrayListOf()
            }

            val shp = File(StorageDirs.exportDir, "$name.shp")
            val shx = File(StorageDirs.exportDir, "$name.shx")
            val dbf = File(StorageDirs.exportDir, "$name.dbf")
            val prj = File(StorageDirs.exportDir, "$name.prj")

            // Write DBF
            val fields = ArrayList<Field>()
            val stringLength = 254
            val numericLength = 20
            val numericDecimals = 6
            fields.add(Field("NAME", Type.CHARACTER, stringLength))
            fields.add(Field("LENGTH", Type.FLOAT, numericLength, numericDecimals))
            fields.add(Field("REMARKS", Type.CHARACTER, stringLength))
            fields.add(Field("REC_TIME", Type.CHARACTER, stringLength))

            deleteFile(dbf)
            val dbfFile = Table(dbf, Version.DBASE_4, fields)
            dbfFile.open(IfNonExistent.CREATE)

            for (trackFile in track) {
                val points = trackFile.points
                val trackInfo = trackFile.track

                // Tracks without points get no DBF row. The DBF row count can then differ from the
                // polyline count passed below.
                if (points.isEmpty()) continue

                val values: MutableMap<String, Value> = HashMap()
                values["NAME"] = np.com.softwel.swmaps.libs.dbflib.StringValue(trackInfo.name.trim())
                // LENGTH comes from the track object itself, not from the converted coordinates.
                values["LENGTH"] = np.com.softwel.swmaps.libs.dbflib.NumberValue(trackFile.length())
                values["REMARKS"] = np.com.softwel.swmaps.libs.dbflib.StringValue(trackInfo.remarks.trim())

                // The recorded time is the time of the track's last point.
                val lastPoint = points.last()
                values["REC_TIME"] = np.com.softwel.swmaps.libs.dbflib.StringValue(formatDate(lastPoint.time))

                dbfFile.addRecord(Record(values))
            }
            dbfFile.close()

            // Write SHP and SHX
            val shpWriter = ShapefileWriter(shp, shx, prj, force2D, 0)
            shpWriter.writePolylines(polylines)

            return arrayListOf(shp, shx, dbf, prj)
        }

        @Throws(IOException::class, ValueTooLargeException::class, DataMismatchException::class,
                InvalidFieldTypeException::class, InvalidFieldLengthException::class,
                CorruptedTableException::class)
        /**
         * Writes every point of every track as a point record, named "track_points" or
         * "track_points_2d". Each point gets one DBF row carrying its track name, time, position,
         * heights, fix, accuracies, speed and bearing. Both loops walk mapTracks and their points
         * in the same order, so DBF row i describes point record i.
         */
        fun ShapefileExporter.exportTrackPoints(force2D: Boolean): ArrayList<File> {
            var name = "track_points"
            if (force2D) name += "_2d"

            val trackPoints = arrayListOf<LatLngAlt>()
            for (trackFile in mapTracks) {
                val points = trackFile.points
                val coordinates = points.map { it.toPosition() }
                trackPoints.addAll(coordinates)
            }

            // Returns nothing, and writes no files, unless at least one track has a point.
            if (trackPoints.isEmpty()) {
                return arrayListOf()
            }

            val shp = File(StorageDirs.exportDir, "$name.shp")
            val shx = File(StorageDirs.exportDir, "$name.shx")
            val dbf = File(StorageDirs.exportDir, "$name.dbf")
            val prj = File(StorageDirs.exportDir, "$name.prj")

            // Write DBF
            val fields = ArrayList<Field>()
            val stringLength = 254
            val numericLength = 20
            fields.add(Field("NAME", Type.CHARACTER, stringLength))
            fields.add(Field("REC_TIME", Type.CHARACTER, stringLength))
            // The field widths leave room above the rounding applied below. Lat/lon are rounded to
            // 9 decimals in fields with 10, and the other measures to 3 in fields with 4.
            fields.add(Field("_LATITUDE", Type.FLOAT, numericLength, 10))
            fields.add(Field("_LONGITUDE", Type.FLOAT, numericLength, 10))
            fields.add(Field("_ELEVATION", Type.FLOAT, numericLength, 4))
            fields.add(Field("_ORTHO_HT", Type.FLOAT, numericLength, 4))
            fields.add(Field("_FIX_ID", Type.FLOAT, numericLength, 4))
            fields.add(Field("_H_ACC", Type.FLOAT, numericLength, 4))
            fields.add(Field("_V_ACC", Type.FLOAT, numericLength, 4))
            fields.add(Field("_SPEED", Type.FLOAT, numericLength, 4))
            fields.add(Field("_BEARING", Type.FLOAT, numericLength, 4))

            deleteFile(dbf)
            val dbfFile = Table(dbf, Version.DBASE_4, fields)
            dbfFile.open(IfNonExistent.CREATE)

            for (trackFile in mapTracks) {
                val trackInfo = trackFile.track

                for (p in trackFile.points) {
                    val values: MutableMap<String, Value> = HashMap()
                    values["NAME"] = np.com.softwel.swmaps.libs.dbflib.StringValue(trackInfo.name.trim())
                    values["REC_TIME"] = np.com.softwel.swmaps.libs.dbflib.StringValue(formatDate(p.time))
                    values["_LATITUDE"] = np.com.softwel.swmaps.libs.dbflib.NumberValue(DisplayScale.round(p.lat, 9))
                    values["_LONGITUDE"] = np.com.softwel.swmaps.libs.dbflib.NumberValue(DisplayScale.round(p.lon, 9))
                    values["_ELEVATION"] = np.com.softwel.swmaps.libs.dbflib.NumberValue(DisplayScale.round(p.elv, 3))
                    values["_ORTHO_HT"] = np.com.softwel.swmaps.libs.dbflib.NumberValue(DisplayScale.round(p.orthoHeight, 3))
                    // Fix quality is stored without rounding in a FLOAT field with 4 decimals.
                    values["_FIX_ID"] = np.com.softwel.swmaps.libs.dbflib.NumberValue(p.fixQuality)
                    values["_H_ACC"] = np.com.softwel.swmaps.libs.dbflib.NumberValue(DisplayScale.round(p.accuracyH, 3))
                    values["_V_ACC"] = np.com.softwel.swmaps.libs.dbflib.NumberValue(DisplayScale.round(p.accuracyV, 3))
                    values["_SPEED"] = np.com.softwel.swmaps.libs.dbflib.NumberValue(DisplayScale.round(p.speed, 3))
                    values["_BEARING"] = np.com.softwel.swmaps.libs.dbflib.NumberValue(DisplayScale.round(p.bearing, 3))

                    dbfFile.addRecord(Record(values))
                }
            }
            // The table is closed before the shape files are written, as in the other exports.
            dbfFile.close()

            // Write SHP and SHX
            val shpWriter = ShapefileWriter(shp, shx, prj, force2D, 1)
            shpWriter.writePoints(trackPoints)

            return arrayListOf(shp, shx, dbf, prj)
        }
    }
}
