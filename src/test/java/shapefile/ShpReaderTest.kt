/*
 * Builds small shapefiles byte by byte in a temporary folder, then checks what ShpReader and
 * ShapefileFiles make of them. The tests run under Robolectric, so string resources resolve.
 * writeShp and writeDbf lay out the .shp and .dbf formats by hand under one base name, so
 * ShapefileFiles can pair the two files. Each test writes its files, parses them and asserts on
 * geometry type, feature indices, coordinates, the cache or error strings.
 */
package shapefile

import app.context.ProjectHelper
import app.data.model.ExternalLayer
import app.db.GeometryType
import app.db.LayerType
import app.geometry.PointGeometry
import app.geometry.LineString
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.libs.dbflib.IfNonExistent
import np.com.softwel.swmaps.libs.dbflib.Table
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShpReaderTest {
    /**
     * Each test gets a fresh folder, so files with the same base name never meet across tests.
     */
    @get:Rule
    val dir = TemporaryFolder()

    /** A polyline shapefile (type 3): one record per line, each line a list of parts of x,y pairs (none: a null record). */
    private fun writeShp(name: String, lines: List<List<List<Double>>>): File {
        // Record content is the shape type, a zero bounding box, the part and point counts, each
        // part's start index, then the points; one part of three points gives 44 + 4 + 48 = 96
        // bytes.
        val records = lines.mapIndexed { i, parts ->
            val points = parts.sumOf { it.size / 2 }
            val content = ByteBuffer.allocate(44 + 4 * parts.size + 16 * points).order(ByteOrder.LITTLE_ENDIAN)
            content.putInt(3)
            repeat(4) { content.putDouble(0.0) }
            content.putInt(parts.size).putInt(points)
            // Part starts are running point counts: two parts of 2 points each give starts 0 and
            // 2.
            parts.fold(0) { start, part -> content.putInt(start); start + part.size / 2 }
            parts.forEach { part -> part.forEach { content.putDouble(it) } }
            // A line without parts is written as a null record: shape type 0 alone.
            val body = if (parts.isEmpty()) ByteArray(4) else content.array()
            // Record headers are big-endian: a 1-based record number, then the content length in
            // 16-bit words, so 96 content bytes give 48.
            ByteBuffer.allocate(8 + body.size).putInt(i + 1).putInt(body.size / 2).put(body).array()
        }
        val header = ByteBuffer.allocate(100)
        // The file code and, at byte 24, the file length in 16-bit words are big-endian; the
        // version and shape type at bytes 28 and 32 are little-endian, so the byte order switches
        // only after the length. The header bounding box stays zero.
        header.putInt(9994).position(24)
        header.putInt((100 + records.sumOf { it.size }) / 2)
        header.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(3)
        val file = File(dir.root, "$name.shp")
        file.writeBytes(records.fold(header.array()) { all, r -> all + r })
        return file
    }

    /** A dBASE III table with a text field NAME (10) and a number field LANES (3). */
    private fun writeDbf(name: String, rows: List<Pair<String, Int>>) {
        // The buffer holds a 32-byte header, two 32-byte field descriptors, a 0x0D terminator,
        // rows of 14 bytes (a deletion flag plus 10 + 3 characters) and a 0x1A end mark.
        val out = ByteBuffer.allocate(32 + 64 + 1 + rows.size * 14 + 1).order(ByteOrder.LITTLE_ENDIAN)
        // The header length 97 and record length 14 written here must agree with the sizes
        // allocated above.
        out.put(3).put(126).put(1).put(1).putInt(rows.size).putShort(97).putShort(14).position(32)
        for ((field, type, length) in listOf(Triple("NAME", 'C', 10), Triple("LANES", 'N', 3))) {
            val at = out.position()
            // Each descriptor holds the name from byte 0, the type at byte 11 and the length at
            // byte 16; moving the position leaves the other bytes zero.
            out.put(field.toByteArray()).position(at + 11)
            out.put(type.code.toByte()).position(at + 16)
            out.put(length.toByte()).position(at + 32)
        }
        out.put(0x0D)
        // A leading space marks the row as not deleted; text is left-aligned to 10 and the number
        // right-aligned to 3, so 2 becomes two spaces and "2".
        rows.forEach { (text, lanes) -> out.put(" ${text.padEnd(10)}${lanes.toString().padStart(3)}".toByteArray()) }
        out.put(0x1A)
        File(dir.root, "$name.dbf").writeBytes(out.array())
    }

    private fun layer(shp: File) = ExternalLayer("X1", "Roads", LayerType.Shapefile, shp.absolutePath, 1)

    @Test
    fun lineShapefileReadsItsShapesAndTable() {
        val shp = writeShp("roads", listOf(
            listOf(listOf(85.30, 27.70, 85.31, 27.71, 85.32, 27.70)),
            listOf(listOf(85.0, 27.0, 85.1, 27.1), listOf(86.0, 28.0, 86.1, 28.1))))
        writeDbf("roads", listOf("Main" to 2, "Ring" to 4))

        // The .dbf sits beside the .shp with the same base name, so no errors are expected.
        val files = ShapefileFiles(layer(shp))
        assertEquals(emptyList<String>(), files.errors)
        val reader = ShpReader(files.shpFile, "")
        assertTrue(reader.parse())
        assertEquals(GeometryType.Line, reader.geometryType)
        val lines = reader.features.map { it as LineString }
        // Indices follow record order from 0.
        assertEquals(listOf(0, 1), lines.map { it.index })
        assertEquals(listOf(listOf(85.30, 85.31, 85.32)), lines[0].parts.map { part -> part.map { it.x } })
        // The second record has two parts, which stay separate rather than being joined.
        assertEquals(listOf(listOf(27.0, 27.1), listOf(28.0, 28.1)), lines[1].parts.map { part -> part.map { it.y } })

        val table = Table(files.dbfFile)
        table.open(IfNonExistent.CREATE)
        assertEquals(listOf("NAME", "LANES"), table.fields.map { it.name })
        val rows = table.recordIterator().asSequence()
            .map { it.getStringValue("NAME").trim() to it.getNumberValue("LANES").toInt() }.toList()
        table.close()
        assertEquals(listOf("Main" to 2, "Ring" to 4), rows)
    }

    @Test
    fun aNullRecordKeepsLaterFeaturesOnTheirTableRows() {
        val shp = writeShp("gaps", listOf(emptyList(),
            listOf(listOf(85.0, 27.0, 85.1, 27.1)), listOf(listOf(86.0, 28.0, 86.1, 28.1))))
        val reader = ShpReader(shp, "")
        assertTrue(reader.parse())
        // The null record yields no feature but still uses index 0, so the two lines keep indices
        // 1 and 2, matching their table rows.
        assertEquals(listOf(1, 2), reader.features.map { it.index })
    }

    @Test
    fun multiPointZRecordsWithoutMeasuresKeepTheirPlaces() {
        // Two MultiPointZ records (type 18) of one point each, without the optional M block.
        val records = listOf(listOf(85.0, 27.0, 1300.0), listOf(86.0, 28.0, 1400.0)).mapIndexed { i, (x, y, z) ->
            val content = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN).putInt(18)
            // Skips the shape type and the 32-byte bounding box, which stays zero.
            content.position(36)
            // One point, then Z min, Z max and the single Z value, all equal; that is 4 + 32 + 4 +
            // 16 + 24 = 80 bytes, with no M range or M values after them.
            content.putInt(1).putDouble(x).putDouble(y).putDouble(z).putDouble(z).putDouble(z)
            // A content length of 40 words covers the 80 bytes; the 100-byte file header before
            // the records is all zeros.
            ByteBuffer.allocate(88).putInt(i + 1).putInt(40).put(content.array()).array()
        }
        val shp = File(dir.root, "wells.shp").apply { writeBytes(records.fold(ByteArray(100)) { all, r -> all + r }) }
        val reader = ShpReader(shp, "")
        assertTrue(reader.parse())
        val points = reader.features.map { (it as PointGeometry).points.single() }
        assertEquals(listOf(86.0, 28.0, 1400.0), points[1].let { listOf(it.x, it.y, it.z) })
    }

    @Test
    fun projectedShapefileIsTurnedIntoDegreesAndCached() {
        val shp = writeShp("utm", listOf(listOf(listOf(500000.0, 3000000.0, 500100.0, 3000000.0))))
        val wkt = "PROJCS[\"WGS 84 / UTM zone 45N\",GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563]]," +
            "PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]],PROJECTION[\"Transverse_Mercator\"]," +
            "PARAMETER[\"latitude_of_origin\",0],PARAMETER[\"central_meridian\",87],PARAMETER[\"scale_factor\",0.9996]," +
            "PARAMETER[\"false_easting\",500000],PARAMETER[\"false_northing\",0],UNIT[\"metre\",1]]"

        val reader = ShpReader(shp, wkt)
        assertTrue(reader.parse())
        val start = (reader.features[0] as LineString).parts[0][0]
        // The easting equals the false easting, so x lands exactly on the central meridian of 87.
        assertEquals(87.0, start.x, 1e-9)
        // A northing of 3,000,000 metres lies near 27.1 degrees north, hence the loose tolerance.
        assertEquals(27.1, start.y, 0.05)

        // A later load reads the cache written beside the file.
        val cached = ShpReader(shp, wkt)
        // loadCache is called without parse, so it passes only if the first reader left a cache.
        assertTrue(cached.loadCache())
        assertEquals(GeometryType.Line, cached.geometryType)
        // The tolerance is zero: the cached y must match the projected value exactly.
        assertEquals(start.y, (cached.features[0] as LineString).parts[0][0].y, 0.0)
    }

    @Test
    fun degreesOutOfRangeWithoutProjectionAreRejected() {
        val shp = writeShp("bad", listOf(listOf(listOf(500000.0, 3000000.0, 500100.0, 3000000.0))))
        val reader = ShpReader(shp, "")
        // Without a projection the metre values are read as degrees, which lie outside the valid
        // range, so parsing fails.
        assertFalse(reader.parse())
        assertEquals(listOf(ProjectHelper.getAppContext().getString(R.string.invalid_coordinates_found)), reader.errors)
        // No .dbf was written for this file, so ShapefileFiles reports it missing.
        assertEquals(listOf(ProjectHelper.getAppContext().getString(R.string.dbf_not_found)), ShapefileFiles(layer(shp)).errors)
    }
}
