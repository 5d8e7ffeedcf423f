/*
 * Decodes the geometry records of a shapefile's .shp data into Point, PointGeometry, LineString
 * and Polygon2 objects and keeps a binary cache of the result next to the file. parse reads the
 * whole file into memory and walks it record by record. For each record it sets recordEnd and then
 * hands the buffer to a BinaryReader extension chosen by shape type; the Z/M readers compare their
 * position with that end to tell whether an optional M block is present. When a projection
 * definition is given, the vertices may be reprojected in place and the features written to
 * "<path>.cache", which loadCache decodes again only while the .shp modification time still
 * matches. Without a definition, every vertex must already lie in longitude/latitude range, and
 * failures show up as a false return, sometimes with a message in errors.
 */
package shapefile

import app.codec.BinaryReader
import app.codec.TypedWrapper
import app.codec.TypedWrapper.Companion.writeDouble
import app.codec.TypedWrapper.Companion.writeInt
import app.context.ProjectHelper.Companion.getAppContext
import crs.ProjectionUtils
import app.db.GeometryType
import app.geometry.Geometry
import app.geometry.LineString
import app.geometry.Point
import app.geometry.PointGeometry
import app.geometry.Polygon2
import app.io.deleteFile
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Stack
import mil.nga.proj.ProjectionFactory
import np.com.softwel.swmaps.R
import org.locationtech.proj4j.ProjCoordinate

/**
 * file is the .shp to decode and wkt an optional projection definition for its coordinates; call
 * parse or loadCache to fill features and geometryType before reading them.
 */
class ShpReader(val file: File, val wkt: String?) {
    /**
     * Messages come from app string resources and are only appended, never cleared, so messages
     * from an earlier call stay in the list.
     */
    val errors: ArrayList<String> = arrayListOf()

    /**
     * Absolute offset in the .shp buffer just past the current record's content; parse sets it
     * before each record, and the member readers below depend on that order.
     */
    private var recordEnd = 0
    /**
     * Taken from the last decoded record or cache entry only, not from the file header.
     */
    var geometryType: GeometryType = GeometryType.Point

    /**
     * Cleared at the start of parse and loadCache; when reprojecting, parse mutates the very Point
     * objects held here.
     */
    val features: ArrayList<Geometry> = ArrayList()

    /**
     * Returns true only when the cache exists, its stored time equals the .shp modification time
     * and every entry decodes; features is cleared first, so a stale cache leaves it empty and a
     * failure mid-way leaves it partly filled.
     */
    fun loadCache(): Boolean {
        try {
            // Same path the cache writer in parse uses.
            val f = File("${file.absolutePath}.cache")
            val cacheFile = FileInputStream(f)
            val cache = ByteArray(f.length().toInt())
            cacheFile.read(cache)
            cacheFile.close()

            features.clear()
            val reader = BinaryReader(cache)
            // The first eight bytes hold the .shp modification time recorded when the cache was
            // written; any change to the .shp since then rejects the cache.
            val lastModified = reader.readLong()
            if (lastModified != file.lastModified())
                return false

            val n = (reader.buffer as ByteArray).size
            var type = 0.toByte()


            // Each entry is a tag byte and an int feature index followed by the geometry; tags 1
            // to 4 mirror the writer in parse, and an unknown tag reads nothing further.
            while (reader.position < n) {
                type = reader.readByte()
                val index = reader.readInt()
                when (type.toInt()) {
                    // Tag 1 is a single point with x, y, z and m.
                    1 -> {
                        val point = Point()
                        point.x = reader.readDouble()
                        point.y = reader.readDouble()
                        point.z = reader.readDouble()
                        point.m = reader.readDouble()
                        point.index = index
                        features.add(point)
                    }
                    // Tag 2 is a point count followed by that many x, y, z, m groups.
                    2 -> {
                        val num = reader.readInt()
                        val lst = ArrayList<Point>()
                        for (j in 0 until num) {
                            val point = Point()
                            point.x = reader.readDouble()
                            point.y = reader.readDouble()
                            point.z = reader.readDouble()
                            point.m = reader.readDouble()
                            lst.add(point)
                        }
                        val point = PointGeometry(lst)
                        point.index = index
                        features.add(point)
                    }
                    // Tag 3 is a part count, and each part carries its own point count.
                    3 -> {
                        val lineString = LineString()
                        val count = reader.readInt()
                        for (j in 0 until count) {
                            val lst = arrayListOf<Point>()
                            val num = reader.readInt()
                            for (k in 0 until num) {
                                val point = Point()
                                point.x = reader.readDouble()
                                point.y = reader.readDouble()
                                point.z = reader.readDouble()
                                point.m = reader.readDouble()
                                lst.add(point)
                            }
                            lineString.parts.add(lst)
                        }
                        lineString.index = index
                        features.add(lineString)
                    }
                    // Tag 4 stores the ring list and then the hole list, each with a count and
                    // per-list point counts.
                    4 -> {
                        val polygon2 = Polygon2()
                        val count = reader.readInt()
                        for (j in 0 until count) {
                            val lst = arrayListOf<Point>()
                            val num = reader.readInt()
                            for (k in 0 until num) {
                                val point = Point()
                                point.x = reader.readDouble()
                                point.y = reader.readDouble()
                                point.z = reader.readDouble()
                                point.m = reader.readDouble()
                                lst.add(point)
                            }
                            polygon2.rings.add(lst)
                        }
                        val count2 = reader.readInt()
                        for (j in 0 until count2) {
                            val lst = arrayListOf<Point>()
                            val num = reader.readInt()
                            for (k in 0 until num) {
                                val point = Point()
                                point.x = reader.readDouble()
                                point.y = reader.readDouble()
                                point.z = reader.readDouble()
                                point.m = reader.readDouble()
                                lst.add(point)
                            }
                            polygon2.holes.add(lst)
                        }
                        polygon2.index = index
                        features.add(polygon2)
                    }
                }
            }
            // type holds the last tag read, so an empty cache (type still 0) and a trailing
            // multipoint both give Point.
            geometryType = when (type.toInt()) {
                3 -> GeometryType.Line
                4 -> GeometryType.Polygon
                else -> GeometryType.Point
            }
            return true
        }
        catch (ex: Exception) {
            return false
        }
    }

    /**
     * Returns false for a too-short file, a decode error, an out-of-range vertex without a
     * definition or a failed cache write; exceptions from opening or reading the file itself are
     * not caught here and reach the caller.
     */
    fun parse(): Boolean {
        val shpFile = FileInputStream(file)
        var shpData = ByteArray(file.length().toInt())
        shpFile.read(shpData)
        shpFile.close()

        // The shapefile header is a fixed 100 bytes, so anything shorter cannot hold even that.
        if (shpData.size < 100) {
            errors.add(getAppContext().getString(R.string.invalid_shp_file_header))
            return false
        }

        var shpReader = BinaryReader(shpData)
        // The header is skipped entirely; each record's own shape type drives decoding.
        shpReader.skip(100)

        features.clear()

        var shapeType = 0

        try {
            // Counts every record, null or unhandled ones too, so index equals the zero-based
            // record position: records point, null, point get indices 0 and 2.
            var currentFeatureIdx = 0
            while (shpReader.position < (shpReader.buffer as ByteArray).size) {
                // Skips the record number.
                shpReader.skip(4)

                // Record length is big-endian in 16-bit words and includes the shape type read
                // next; e.g. a point record of length 10 is 20 bytes, minus 4 leaves 16, exactly
                // two doubles.
                var contentLength: Int = shpReader.readInt(order = ByteOrder.BIG_ENDIAN)
                contentLength = contentLength * 2 - 4
                shapeType = shpReader.readInt()
                // Must be set before the readers run, since readPolylineM and the other member
                // readers test position against it.
                recordEnd = shpReader.position + contentLength

                var feature: Geometry? = null
                // Codes follow the shapefile standard: 1, 11, 21 points; 3, 13, 23 polylines; 5,
                // 15, 25 polygons; 8, 18, 28 multipoints; 31 multipatch; Z and M variants append
                // blocks after the x, y data.
                when (shapeType) {
                    // A null shape has no content, so feature stays null.
                    0 -> {
                    }
                    1 -> {
                        feature = shpReader.readPoint()
                    }
                    3 -> {
                        feature = shpReader.readPolyline()
                    }
                    5 -> {
                        feature = shpReader.readPolygon()
                    }
                    // Skips the 32-byte bounding box, then reads the count and that many x, y
                    // pairs.
                    8 -> {
                        val count: Int
                        val lst = arrayListOf<Point>()
                        shpReader.skip(32)
                        count = shpReader.readInt()
                        for (i in 0 until count) {
                            lst.add(shpReader.readPoint())
                        }

                        feature = PointGeometry(lst)
                    }
                    11 -> {
                        val geom = Point()
                        geom.x = shpReader.readDouble()
                        geom.y = shpReader.readDouble()
                        geom.z = shpReader.readDouble()
                        // In this type m is optional, so it is read only when bytes remain before
                        // recordEnd.
                        if (shpReader.position < recordEnd) {
                            geom.m = shpReader.readDouble()
                        }
                        feature = geom
                    }
                    13 -> {
                        feature = shpReader.readPolylineZ()
                    }
                    15 -> {
                        feature = shpReader.readPolygonZ()
                    }

                    // The companion reader cannot see the recordEnd field, so it is passed in.
                    18 -> {
                        feature = shpReader.readMultiPoint(recordEnd)
                    }
                    21 -> {
                        // In this type the record holds x, y and m only; z stays at Point's
                        // default.
                        val geom = Point()
                        geom.x = shpReader.readDouble()
                        geom.y = shpReader.readDouble()
                        geom.m = shpReader.readDouble()
                        feature = geom
                    }
                    23 -> {
                        feature = shpReader.readPolylineM()
                    }
                    25 -> {
                        feature = shpReader.readPolygonM()
                    }
                    28 -> {
                        val lst = arrayListOf<Point>()
                        // After the points, 16 bytes of M range are skipped and one M per point is
                        // read; unlike the Z/M readers, this block is read without checking
                        // recordEnd.
                        shpReader.skip(32)
                        val count = shpReader.readInt()
                        for (i in 0 until count) {
                            lst.add(shpReader.readPoint())
                        }
                        shpReader.skip(16)
                        for (i in 0 until count) {
                            lst[i].m = shpReader.readDouble()
                        }

                        feature = PointGeometry(lst)
                    }
                    31 -> {
                        feature = shpReader.readMultiPatch(recordEnd)
                    }
                    else -> {
                    }
                }
                // Records without a feature are not added, but the index below still advances.
                if (feature != null) {
                    feature.index = currentFeatureIdx
                    features.add(feature)
                }
                currentFeatureIdx++
            }
            // Only the last record's type counts; e.g. a file ending in a null record (type 0)
            // reports Point.
            geometryType = when (shapeType) {
                3, 13, 23 -> GeometryType.Line
                5, 15, 25, 31 -> GeometryType.Polygon
                else -> GeometryType.Point
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }

        // Flattens every vertex into one list of the same Point objects, in feature order with
        // rings before holes; writing through lst therefore updates features in place.
        val lst: ArrayList<Point> = arrayListOf()
        for (geom in features) {
            when (geom) {
                is Point -> {
                    lst.add(geom)
                }
                is LineString -> {
                    for (l in geom.parts) {
                        for (c in l) {
                            lst.add(c)
                        }
                    }
                }
                is Polygon2 -> {
                    for (l in geom.rings) {
                        for (c in l) {
                            lst.add(c)
                        }
                    }
                    for (l in geom.holes) {
                        for (c in l) {
                            lst.add(c)
                        }
                    }
                }
                is PointGeometry -> {
                    for (c in geom.points) {
                        lst.add(c)
                    }
                }
            }
        }

        if (!wkt.isNullOrBlank()) {
            val isRoundTrip: Boolean = try {
                // The !! turns a null projection into an exception, which the catch maps to false.
                val projection = ProjectionFactory.getProjectionByDefinition(wkt)!!
                ProjectionUtils.isRoundTrip(projection)
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }

            // When the check reports true, nothing is transformed, no cache is written and parse
            // ends with true.
            if (!isRoundTrip) {
                // The definition is checked again before the points are transformed
                val isSourceRoundTrip: Boolean = try {
                    val projection = ProjectionFactory.getProjectionByDefinition(wkt)!!
                    ProjectionUtils.isRoundTrip(projection)
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }

                val transform: ArrayList<Point>
                // If this check reports true, transform is lst itself and the copy loop below
                // writes each point onto itself.
                if (isSourceRoundTrip) {
                    transform = lst
                } else {
                    // Each vertex is transformed to ProjectionUtils.WGS84; z and m are copied
                    // unchanged into the new point.
                    val projection = ProjectionFactory.getProjectionByDefinition(wkt)!!
                    val transformation = projection.getTransformation(ProjectionUtils.WGS84)
                    transform = arrayListOf()
                    for (c in lst) {
                        // Only x and y go into the ProjCoordinate, so z takes no part in the
                        // transform.
                        val coordinate = transformation.transform(ProjCoordinate(c.x, c.y))
                        val point = Point()
                        point.x = coordinate.x
                        point.y = coordinate.y
                        point.z = c.z
                        point.m = c.m
                        transform.add(point)
                    }
                }

                // transform has the same length and order as lst, so index i pairs each result
                // with its source vertex.
                for (i in lst.indices) {
                    lst[i].x = transform[i].x
                    lst[i].y = transform[i].y
                }

                // A failure here is reported through errors and returns false, though features
                // already hold the transformed coordinates.
                return try {
                    val f = File("${file.absolutePath}.cache")
                    // Any old cache is removed before the new one is written.
                    deleteFile(f)

                    val typedWrapper = TypedWrapper(f.absolutePath)
                    // Tag bytes and the time go straight to the raw stream while ints and doubles
                    // go through the wrapper; if the target is not a FileOutputStream, the cast
                    // throws and the catch below handles it.
                    val cacheFile = typedWrapper.target as FileOutputStream

                    // Stored first so loadCache can reject a cache older than the .shp.
                    val lastModified = file.lastModified()
                    val lastModifiedArr = ByteArray(8)
                    // Encoded as eight little-endian bytes.
                    ByteBuffer.wrap(lastModifiedArr)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .putLong(lastModified)
                    cacheFile.write(lastModifiedArr)

                    // The field order per tag must match the reads in loadCache exactly; change
                    // both together.
                    for (geom in features) {
                        if (geom is Point) {
                            val byte = byteArrayOf(1)
                            cacheFile.write(byte)
                            typedWrapper.writeInt(geom.index)
                            typedWrapper.writeDouble(geom.x)
                            typedWrapper.writeDouble(geom.y)
                            typedWrapper.writeDouble(geom.z)
                            typedWrapper.writeDouble(geom.m)
                        } else if (geom is PointGeometry) {
                            val byte = byteArrayOf(2)
                            cacheFile.write(byte)
                            typedWrapper.writeInt(geom.index)
                            typedWrapper.writeInt(geom.points.size)
                            for (c in geom.points) {
                                typedWrapper.writeDouble(c.x)
                                typedWrapper.writeDouble(c.y)
                                typedWrapper.writeDouble(c.z)
                                typedWrapper.writeDouble(c.m)
                            }
                        } else if (geom is LineString) {
                            val byte = byteArrayOf(3)
                            cacheFile.write(byte)
                            typedWrapper.writeInt(geom.index)
                            typedWrapper.writeInt(geom.parts.size)
                            for (l in geom.parts) {
                                typedWrapper.writeInt(l.size)
                                for (c in l) {
                                    typedWrapper.writeDouble(c.x)
                                    typedWrapper.writeDouble(c.y)
                                    typedWrapper.writeDouble(c.z)
                                    typedWrapper.writeDouble(c.m)
                                }
                            }
                        } else if (geom is Polygon2) {
                            val byte = byteArrayOf(4)
                            cacheFile.write(byte)
                            typedWrapper.writeInt(geom.index)
                            typedWrapper.writeInt(geom.rings.size)
                            for (l in geom.rings) {
                                typedWrapper.writeInt(l.size)
                                for (c in l) {
                                    typedWrapper.writeDouble(c.x)
                                    typedWrapper.writeDouble(c.y)
                                    typedWrapper.writeDouble(c.z)
                                    typedWrapper.writeDouble(c.m)
                                }
                            }
                            typedWrapper.writeInt(geom.holes.size)
                            for (l in geom.holes) {
                                typedWrapper.writeInt(l.size)
                                for (c in l) {
                                    typedWrapper.writeDouble(c.x)
                                    typedWrapper.writeDouble(c.y)
                                    typedWrapper.writeDouble(c.z)
                                    typedWrapper.writeDouble(c.m)
                                }
                            }
                        }
                    }
                    cacheFile.close()
                    true
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    errors.add(getAppContext().getString(R.string.error_saving_shp_cache))
                    false
                }
            }
        } else {
            // Every vertex must fall within −180..180 in x and −90..90 in y, bounds included; e.g.
            // a projected easting of 500000 stops the loop with an error at the first such point.
            for (geom in lst) {
                if (geom.x !in -180.0..180.0 || geom.y !in -90.0..90.0) {
                    errors.add(getAppContext().getString(R.string.invalid_coordinates_found))
                    return false
                }
            }
        }
        // Also reached when the round-trip check reported true.
        return true
    }

    /**
     * A member rather than a companion function because it reads the recordEnd field, which parse
     * sets just before calling it.
     */
    fun BinaryReader.readPolylineM(): LineString {
        val geometry = LineString()
        // The 32-byte bounding box is not needed.
        skip(8) // xmin
        skip(8) // ymin
        skip(8) // xmax
        skip(8) // ymax
        val partCount: Int = readInt()
        val pointCount: Int = readInt()

        val parts = IntArray(partCount)
        val points: ArrayList<Point> = ArrayList(pointCount)
        for (i in 0 until partCount) {
            // Each entry is the index of that part's first point in the shared points list.
            parts[i] = readInt()  // index
        }

        for (i in 0 until pointCount) {
            points.add(readPoint())
        }
        val measureArs = DoubleArray(pointCount)
        // The M block is optional; when the record ends after the x, y data, measureArs keeps its
        // 0.0 values.
        if (position < recordEnd) {
            skip(8) // mmin
            skip(8) // mmax
            for (i in 0 until pointCount) {
                measureArs[i] = readDouble() // m
            }
        }
        var start: Int
        var end: Int
        // Part j spans parts[j] through parts[j+1]−1 and the last part runs to the end; e.g. parts
        // [0, 3] with 5 points give 0..2 and 3..4.
        for (j in 0 until partCount) {
            start = parts[j] // start index
            end = if (j < partCount - 1) {
                parts[j + 1] - 1 // end index
            } else {
                points.size - 1
            }
            val coords: MutableList<Point> = ArrayList()
            for (k in start..end) {
                // z is forced to 0.0 because this type carries no Z block.
                points[k].z = 0.0
                points[k].m = measureArs[k]
                coords.add(points[k])
            }
            geometry.parts.add(coords as ArrayList<Point>)
        }
        return geometry
    }

    /**
     * Same layout and part splitting as readPolylineM, but each part is sorted by winding into
     * rings or holes.
     */
    fun BinaryReader.readPolygonM(): Polygon2 {
        val geometry = Polygon2()
        skip(8) // xmin
        skip(8) // ymin
        skip(8) // xmax
        skip(8) // ymax
        val partCount: Int = readInt()
        val pointCount: Int = readInt()
        val parts = IntArray(partCount)
        val points: ArrayList<Point> =
            ArrayList(pointCount)
        for (i in 0 until partCount) {
            // Array index of first point
            parts[i] = readInt()
        }
        for (i in 0 until pointCount) {
            points.add(readPoint()) // point
        }
        val measureArs = DoubleArray(pointCount)
        if (position < recordEnd) {
            skip(8) // mmin
            skip(8) // mmax
            for (i in 0 until pointCount) {
                measureArs[i] = readDouble() // m
            }
        }
        var start: Int
        var end: Int
        for (j in 0 until partCount) {
            start = parts[j] // start index
            end = if (j < partCount - 1) {
                parts[j + 1] - 1 // end index
            } else {
                points.size - 1
            }
            val coords: MutableList<Point> = ArrayList()
            for (k in start..end) {
                points[k].z = 0.0
                points[k].m = measureArs[k]
                coords.add(points[k])
            }
            // Clockwise parts become rings and all others, degenerate ones included, become holes.
            if (isClockwise(coords as ArrayList<Point>)) {
                geometry.rings.add(coords)
            } else {
                geometry.holes.add(coords)
            }
        }
        return geometry
    }

    /**
     * After the x, y data, the Z block is always present as a range plus one z per point; the M
     * block after it is optional.
     */
    fun BinaryReader.readPolygonZ(): Polygon2 {
        val polygon2 = Polygon2()
        skip(8) // xmin
        skip(8) // ymin
        skip(8) // xmax
        skip(8) // ymax
        val partCount: Int = readInt()
        val pointCount: Int = readInt()
        val parts = IntArray(partCount)
        val pointsList: ArrayList<Point> = ArrayList(pointCount)
        for (i in 0 until partCount) {
            // Array index of first point
            parts[i] = readInt()
        }
        for (i in 0 until pointCount) {
            pointsList.add(readPoint())
        }
        skip(8) // zmin
        skip(8) // zmax
        val zArs = DoubleArray(pointCount)
        for (i in 0 until pointCount) {
            zArs[i] = readDouble() // z
        }
        val measureArs = DoubleArray(pointCount)
        // Without M data, measureArs stays all 0.0.
        if (position < recordEnd) {
            skip(8) // m min
            skip(8) // m max
            for (i in 0 until pointCount) {
                measureArs[i] = readDouble() // m
            }
        }
        var startIndex: Int
        var endIndex: Int
        for (j in 0 until partCount) {
            startIndex = parts[j] // start index
            endIndex = if (j < partCount - 1) {
                parts[j + 1] - 1 // end index
            } else {
                pointsList.size - 1
            }
            val coords: MutableList<Point> =
                ArrayList()
            for (k in startIndex..endIndex) {
                pointsList[k].z = zArs[k]
                pointsList[k].m = measureArs[k]
                coords.add(pointsList[k])
            }
            // Winding decides ring or hole, as in readPolygon.
            if (isClockwise(coords as ArrayList<Point>)) {
                polygon2.rings.add(coords)
            } else {
                polygon2.holes.add(coords)
            }
        }
        return polygon2
    }

    /**
     * Same layout as readPolygonZ, but every part goes to parts regardless of winding.
     */
    fun BinaryReader.readPolylineZ(): LineString {
        val lineString = LineString()
        skip(8) // xmin
        skip(8) // ymin
        skip(8) // xmax
        skip(8) // ymax
        val partCount: Int = readInt()
        val pointCount: Int = readInt()
        val parts = IntArray(partCount)
        val pointsList: ArrayList<Point> = ArrayList(pointCount)
        for (i in 0 until partCount) {
            parts[i] = readInt() // index
        }
        for (i in 0 until pointCount) {
            pointsList.add(readPoint())
        }
        skip(8) // zmin
        skip(8) // zmax
        val zArs = DoubleArray(pointCount)
        for (i in 0 until pointCount) {
            zArs[i] = readDouble() // z
        }
        val measureArs = DoubleArray(pointCount)
        if (position < recordEnd) {
            skip(8) // m min
            skip(8) // m max
            for (i in 0 until pointCount) {
                measureArs[i] = readDouble() // m
            }
        }
        var start: Int
        var end: Int
        for (j in 0 until partCount) {
            start = parts[j] // start index
            end = if (j < partCount - 1) {
                parts[j + 1] - 1 // end index
            } else {
                pointsList.size - 1
            }
            val coords: MutableList<Point> = ArrayList()
            for (k in start..end) {
                pointsList[k].z = zArs[k]
                pointsList[k].m = measureArs[k]
                coords.add(pointsList[k])
            }
            lineString.parts.add(coords as ArrayList<Point>)
        }
        return lineString
    }

    companion object {
        /**
         * Shoelace sum treating the list as a closed ring whose last point repeats the first; the
         * modulo wraps the final step to index 0. For (0,0),(0,1),(1,1),(1,0),(0,0) the terms are
         * 0, −1, −1, 0, so the sum is −2 and the result is true. Lists of fewer than three points
         * sum to 0 and give false.
         */
        fun isClockwise(coordinates: ArrayList<Point>): Boolean {
            var sum = 0.0

            for (i in 0 until coordinates.size - 1) {
                val p1 = coordinates[i]
                val p2 = coordinates[(i + 1) % (coordinates.size - 1)]
                sum += p1.x * p2.y - p2.x * p1.y
            }
            return sum < 0
        }

        /**
         * Reads a part-type array after the part indices; z is always present and m only when
         * bytes remain before recordEnd, and both are written straight onto the points, so missing
         * m values stay at Point's default.
         */
        fun BinaryReader.readMultiPatch(recordEnd: Int): Polygon2 {
            skip(8) // xmin
            skip(8) // ymin
            skip(8) // xmax
            skip(8) // ymax
            val partCount: Int = readInt()
            val pointCount: Int = readInt()
            val parts = IntArray(partCount)
            val partTypes = IntArray(partCount)
            val points: ArrayList<Point> = ArrayList(pointCount)
            for (i in 0 until partCount) {
                parts[i] = readInt() // index
            }
            for (i in 0 until partCount) {
                partTypes[i] = readInt()
            }
            for (i in 0 until pointCount) {
                points.add(readPoint())
            }
            skip(8) // zmin
            skip(8) // zmax
            for (i in 0 until pointCount) {
                points[i].z = readDouble() // z value
            }
            if (position < recordEnd) {
                skip(8) // mmin
                skip(8) // mmax
                for (i in 0 until pointCount) {
                    points[i].m = readDouble() // m value
                }
            }

            val polygon = Polygon2()

            for (j in 0 until partCount) {
                val start = parts[j] // start index
                val end = if (j < partCount - 1) {
                    parts[j + 1] - 1 // end index
                } else {
                    points.size - 1
                }
                val coords: MutableList<Point> = ArrayList()
                for (k in start..end) {
                    points[k].also { coords.add(it) }
                }
                // Types 1, 2 and 4 become rings, 3 and 5 become holes, and any other type is
                // dropped.
                when (partTypes[j]) {
                    0 -> {
                        // Triangle strip: even points forward, odd points in reverse order
                        val stack = Stack<Point>()
                        val arr: ArrayList<Point> = ArrayList()
                        for (i in coords.indices) {
                            if (i % 2 == 0) {
                                arr.add(coords[i])
                            } else {
                                stack.push(coords[i])
                            }
                        }
                        // Popping reverses the odd points; e.g. p0..p5 gives p0, p2, p4, p5, p3,
                        // p1, walking one side of the strip and back along the other.
                        while (!stack.empty()) {
                            arr.add(stack.pop())
                        }
                        polygon.rings.add(arr)
                    }
                    1, 2, 4 -> polygon.rings.add(coords as ArrayList<Point>)
                    3, 5 -> polygon.holes.add(coords as ArrayList<Point>)
                    else -> {}
                }
            }
            return polygon
        }

        /**
         * Reads the Z-type multipoint layout: bounding box, count, x, y pairs, then a mandatory Z
         * block and an optional M block checked against recordEnd.
         */
        fun BinaryReader.readMultiPoint(recordEnd: Int): PointGeometry {
            val lst = arrayListOf<Point>()
            skip(8) // xmin
            skip(8) // ymin
            skip(8) // xmax
            skip(8) // ymax
            val num = readInt()
            for (i in 0 until num) {
                lst.add(readPoint())
            }
            skip(8) // zmin
            skip(8) // zmax
            for (i in 0 until num) {
                lst[i].z = readDouble()
            }
            if (position < recordEnd) {
                skip(8) // mmin
                skip(8) // mmax
                for (i in 0 until num) {
                    lst[i].m = readDouble()
                }
            }
            return PointGeometry(lst)
        }

        /**
         * Reads only x and y (16 bytes); callers fill z and m from later blocks where the type has
         * them.
         */
        fun BinaryReader.readPoint(): Point {
            val point = Point()
            point.x = readDouble()
            point.y = readDouble()
            return point
        }

        /**
         * Plain polygon: no Z or M data; parts are split as in readPolylineM and sorted by
         * winding.
         */
        fun BinaryReader.readPolygon(): Polygon2 {
            val polygon2 = Polygon2()
            skip(8) // xmin
            skip(8) // ymin
            skip(8) // xmax
            skip(8) // ymax
            val partCount: Int = readInt()
            val pointCount: Int = readInt()
            val parts = IntArray(partCount)
            val pointsList: ArrayList<Point> = ArrayList(pointCount)
            for (i in 0 until partCount) {
                // Array index of first point
                parts[i] = readInt()
            }
            for (i in 0 until pointCount) {
                pointsList.add(readPoint()) // point
            }
            var startIndex: Int
            var endIndex: Int
            for (j in 0 until partCount) {
                startIndex = parts[j] // start index
                endIndex = if (j < partCount - 1) {
                    parts[j + 1] - 1 // end index
                } else {
                    pointsList.size - 1
                }
                val coords: MutableList<Point> =
                    ArrayList()
                for (k in startIndex..endIndex) {
                    coords.add(pointsList[k])
                }
                if (isClockwise(coords as ArrayList<Point>)) {
                    polygon2.rings.add(coords)
                } else {
                    polygon2.holes.add(coords)
                }
            }
            return polygon2
        }

        /**
         * Plain polyline: parts are split as in readPolylineM and share the Point objects of
         * pointsList.
         */
        fun BinaryReader.readPolyline(): LineString {
            val lineString = LineString()
            skip(8) // xmin
            skip(8) // ymin
            skip(8) // xmax
            skip(8) // ymax
            val partCount: Int = readInt()
            val pointCount: Int = readInt()
            val parts = IntArray(partCount)
            val pointsList: ArrayList<Point> = ArrayList(pointCount)
            for (i in 0 until partCount) {
                parts[i] = readInt() // index
            }
            for (i in 0 until pointCount) {
                pointsList.add(readPoint()) // point
            }
            var start: Int
            var end: Int
            for (j in 0 until partCount) {
                start = parts[j] // start index
                end = if (j < partCount - 1) {
                    parts[j + 1] - 1 // end index
                } else {
                    pointsList.size - 1
                }
                val coords: MutableList<Point> = ArrayList()
                for (k in start..end) {
                    coords.add(pointsList[k])
                }
                lineString.parts.add(coords as ArrayList<Point>)
            }
            return lineString
        }
    }
}
