/*
 * Drives exports end to end through the app's drawer. Each test opens a freshly built Survey
 * project, picks an export or share item from the dialog, sets options on the export sheet,
 * presses Export and waits for the worker's toast, then reads the written file back. The checks
 * parse the formats directly: dBase and shapefile headers, GeoPackage tables and WKB blobs,
 * GeoJSON, ODS XML, CSV rows and GPX text. openSurvey must set up WorkManager before the activity
 * starts, and closeProject removes the WorkManager delegate and the open project after each test.
 */
package np.com.softwel.swmaps.export

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import app.callbacks.LoadingDialogs
import app.callbacks.StorageDirs
import app.data.model.AttributeField
import app.data.model.AttributeValue
import app.data.model.Feature
import app.data.model.FeatureLayer
import app.data.model.Track
import app.data.model.TrackPoint
import app.db.AttributeType
import app.db.GeometryType
import app.db.PointShape
import app.db.ProjectDatabase
import app.dialogs.TextInputDialogFragment
import app.export.sheet.ExportSheetFragment
import app.geometry.Polygon2
import app.ui.binding.SheetExportGisDataBinding
import com.google.android.material.navigation.NavigationView
import exif.ExifNode
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipFile
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.MainActivityTest
import np.com.softwel.swmaps.MainActivityTest.Companion.idleUntil
import np.com.softwel.swmaps.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Export and share (job 23): from the drawer through the export dialog, sheet and ExportWorker. */
@RunWith(RobolectricTestRunner::class)
class ExportTest {
    lateinit var activity: MainActivity

    @Before
    fun openSurvey() {
        // WorkManager has to be in place before MainActivity starts, since the export runs as work
        // on it.
        startWorkManager()
        // The Survey database is filled and closed before launch; the test then waits until the
        // activity has opened it.
        makeSurvey()
        activity = MainActivityTest.start()
        idleUntil { LoadingDialogs.openProject.value?.projectName == "Survey" }
    }

    @After
    fun closeProject() {
        // Clearing the delegate keeps one test's WorkManager out of the next, which builds its
        // own.
        WorkManagerImpl.setDelegate(null)
        MainActivityTest.closeProject()
    }

    /** Picks the dialog item of nav_export (or nav_share); the sheet's button then starts the worker. */
    private fun exportFromSheet(item: Int, share: Boolean = false, setup: (SheetExportGisDataBinding) -> Unit = {}) {
        // Item indices as used below: 1 KML or KMZ, 2 shapefile, 3 GeoJSON, 4 CSV, 5 spreadsheet,
        // 6 GeoPackage and 7 GPX; item 0 leads to a name prompt for the archive instead of a
        // sheet.
        choose(if (share) R.id.nav_share else R.id.nav_export, item)
        lateinit var sheet: ExportSheetFragment
        // The latest sheet is taken and waited on until its binding exists, so options are only
        // set once its views are built.
        idleUntil { activity.supportFragmentManager.fragments.filterIsInstance<ExportSheetFragment>().lastOrNull()?.also { sheet = it }?.binding != null }
        val b = sheet.binding!!
        setup(b)
        b.btnExport.performClick()
        awaitResult()
    }

    private fun choose(navId: Int, item: Int) {
        val menu = activity.findViewById<NavigationView>(R.id.navView).menu
        activity.onNavigationItemSelected(menu.findItem(navId))
        // The nav item opens an AlertDialog list, and the item is clicked through the shadow of
        // its ListView.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(item)
    }

    /** The worker's own toast tells the export has ended. */
    private fun awaitResult() {
        val done = listOf(R.string.export_complete, R.string.export_failed).map { activity.getString(it) }
        // Either the completion or the failure toast ends the wait, so a failed export shows up as
        // a failed assertion instead of a 30-second timeout.
        idleUntil { ShadowToast.getTextOfLatestToast() in done }
        assertEquals(activity.getString(R.string.export_complete), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Asserts that the file exists in the export folder, with its name in the failure message.
     */
    private fun exported(name: String) = File(StorageDirs.exportDir, name).also { assertTrue(name, it.isFile) }

    /** Two more point layers, Ponds+ and Ponds&, whose names both become Ponds_ in file and sheet names. */
    private fun addPonds() {
        val db = LoadingDialogs.openProject.value!!
        // Each pond layer gets one feature, Pond 0 or Pond 1, with a single point at the survey's
        // location.
        listOf("Ponds+", "Ponds&").forEachIndexed { i, name ->
            FeatureLayer("P$i", name, GeometryType.Point, PointShape.Circle, -65536, 0x40FF0000, 2, "", true, true, 3 + i).save(db)
            Feature(-1, "PF$i", "P$i", "Pond $i", "").toContentValues(db, false)
            TrackPoint("PP$i", "PF$i", 0, 27.7, 85.3, 1300.0, time = 1_700_000_000_000L).save(db)
        }
    }

    @Test
    fun exportsKmlShapefileAndGeoPackage() {
        exportFromSheet(1) { it.rdoKml.isChecked = true }
        val kml = exported("Survey.kml").readText()
        // KML writes lon,lat,elevation with nine decimals, so the well's 27.700000001 comes out as
        // 85.300000000,27.700000001,1300.000.
        listOf("Well 1", "Road 1", "Parcel 1", "Ram", "12.5", "85.300000000,27.700000001,1300.000").forEach { assertTrue(it, it in kml) }

        // Vertex export is switched on so that the zip also holds Roads_vertices_2d.
        exportFromSheet(2) { it.chkExportVertices.isChecked = true }
        ZipFile(exported("Survey.zip")).use { zip ->
            val names = zip.entries().toList().map { it.name }
            // The vertices table has a record for each of the road's two points, as its points file has.
            val vertices = zip.getInputStream(zip.getEntry("Roads_vertices_2d.dbf")).readBytes()
            // A dBase header keeps its record count as a little-endian int at byte 4, and the road
            // has two points, so the count is 2.
            assertEquals(2, ByteBuffer.wrap(vertices).order(ByteOrder.LITTLE_ENDIAN).getInt(4))
            assertTrue(names.toString(), listOf("Wells_2d.shp", "Wells_2d.dbf", "Parcels_2d.shp", "Roads_2d.shp").all { it in names })
            // Polygon record (2-D by default): the box as Xmin, Ymin, Xmax, Ymax.
            val shp = ByteBuffer.wrap(zip.getInputStream(zip.getEntry("Parcels_2d.shp")).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            // The 100-byte file header, the 8-byte record header and the 4-byte shape type put the
            // record's box at byte 112, four doubles from there.
            val box = (0 until 4).map { shp.getDouble(112 + 8 * it) }
            // Rounded to two decimals, the box matches the parcel's extent: longitudes 85.3 to
            // 85.31 and latitudes 27.7 to 27.71.
            assertEquals(listOf(85.3, 27.7, 85.31, 27.71), box.map { Math.round(it * 100) / 100.0 })
            val dbf = zip.getInputStream(zip.getEntry("Wells_2d.dbf")).readBytes()
            // Bytes 8 and 9 of a dBase header give its length, which is where the first record
            // starts; everything after it is read as text.
            val header = ByteBuffer.wrap(dbf).order(ByteOrder.LITTLE_ENDIAN).getShort(8).toInt()
            val record = String(dbf, header, dbf.size - header)
            assertTrue(record, "Ram" in record && "12.5" in record)
        }

        // Item 6 writes a GeoPackage, which Android's SQLite opens read-only.
        exportFromSheet(6)
        val gpkg = SQLiteDatabase.openDatabase(exported("Survey.gpkg").path, null, SQLiteDatabase.OPEN_READONLY)
        gpkg.rawQuery("SELECT table_name FROM gpkg_contents ORDER BY table_name", null).use { c ->
            assertEquals(listOf("Parcels", "Roads", "Wells"), generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList())
        }
        // The owner attribute becomes a column of Wells that holds Ram.
        gpkg.rawQuery("SELECT owner FROM Wells", null).use { assertTrue(it.moveToFirst()); assertEquals("Ram", it.getString(0)) }
        val ring = gpkg.rawQuery("SELECT geom FROM Parcels", null).use { it.moveToFirst(); ByteBuffer.wrap(it.getBlob(0)).order(ByteOrder.LITTLE_ENDIAN) }
        gpkg.close()
        // GP header (8 bytes), WKB polygon with one ring of 3 vertices closed by a fourth.
        assertEquals(4, ring.getInt(17))
        // After the 8-byte header come the WKB byte order (1 byte), type (4) and ring count (4),
        // so the point count is read at 17 and the first vertex starts at 21; with x, y and z each
        // vertex takes 24 bytes, so the fourth starts at 21 + 3 * 24 = 93 and equals the first.
        assertEquals(ring.getDouble(21), ring.getDouble(21 + 3 * 24), 0.0)
        // Read back as the GeoPackage layer loader reads a blob: the polygon Z (1003) keeps its x, y, z vertices.
        val parcel = ExifNode().parse(ring.array()) as Polygon2
        // The ring runs through the three parcel vertices in saved order and back to the first, at
        // x 85.3.
        assertEquals(listOf(85.3, 85.3, 85.31, 85.3), parcel.rings.single().map { it.x })
        assertEquals(listOf(27.7, 27.71, 27.71, 27.7), parcel.rings.single().map { it.y })
        assertEquals(listOf(1300.0, 1300.0, 1300.0, 1300.0), parcel.rings.single().map { it.z })
    }

    @Test
    fun geoPackageKeepsLayerAndFieldNamedLikeFixedTableAndColumn() {
        // A layer named like the fixed Tracks table, with a field named like the fixed description
        // column, and one recorded track.
        val db = ProjectDatabase("Survey", false)
        FeatureLayer("L3", "Tracks", GeometryType.Point, PointShape.Circle, -65536, 0x40FF0000, 2, "", true, true, 3).save(db)
        val field = AttributeField("L3-description", "L3", "description", AttributeType.Text, null, 0).also { it.save(db) }
        Feature(-1, "F3", "L3", "Stop 1", "checked").toContentValues(db, false)
        TrackPoint("P3-0", "F3", 0, 27.7, 85.3, 1300.0, time = 1_700_000_000_000L).save(db)
        AttributeValue("F3", field.uuid, AttributeType.Text, "bus").save(db)
        Track("T1", -16711936, "Morning", "walk").save(db)
        TrackPoint("T1-0", "T1", 0, 27.7, 85.3, time = 1_700_000_000_000L).save(db)
        TrackPoint("T1-1", "T1", 1, 27.71, 85.31, time = 1_700_000_060_000L).save(db)
        db.close()

        exportFromSheet(6)
        val gpkg = SQLiteDatabase.openDatabase(exported("Survey.gpkg").path, null, SQLiteDatabase.OPEN_READONLY)
        // The fixed Tracks table keeps its name and holds the recorded Morning track, and the
        // layer moves to Tracks_1, following the same counter scheme as the file names.
        gpkg.rawQuery("SELECT table_name FROM gpkg_contents ORDER BY table_name", null).use { c ->
            assertEquals(listOf("Parcels", "Roads", "Tracks", "Tracks_1", "Wells"), generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList())
        }
        gpkg.rawQuery("SELECT name FROM Tracks", null).use { assertTrue(it.moveToFirst()); assertEquals("Morning", it.getString(0)) }
        // In Tracks_1 the feature's remarks fill the fixed description column, and the field named
        // description moves to description_1.
        gpkg.rawQuery("SELECT description, description_1 FROM Tracks_1", null).use {
            assertTrue(it.moveToFirst())
            assertEquals(listOf("checked", "bus"), listOf(it.getString(0), it.getString(1)))
        }
        gpkg.close()
    }

    @Test
    fun exportsSpreadsheetCsvAndArchive() {
        addPonds()
        // With rdoXls unchecked the spreadsheet comes out as .ods, a zip whose content.xml holds
        // the cells.
        exportFromSheet(5) { it.rdoXls.isChecked = false }
        val ods = ZipFile(exported("Survey.ods")).use { String(it.getInputStream(it.getEntry("content.xml")).readBytes()) }
        listOf("Wells", "Ram", "27.700000001").forEach { assertTrue(it, it in ods) }

        // Item 4 zips one CSV per sheet, and the Wells file name ends in _Wells.csv.
        exportFromSheet(4)
        ZipFile(exported("Survey.zip")).use { zip ->
            val wells = zip.entries().toList().first { it.name.endsWith("_Wells.csv") }
            val rows = String(zip.getInputStream(wells).readBytes()).trim().lines()
            // One header row and one row for the single well.
            assertEquals(2, rows.size)
            assertTrue(rows[0], rows[0].startsWith("ID,Remarks,Time,Geometry,Latitude,Longitude") && rows[0].endsWith("owner,depth"))
            assertTrue(rows[1], rows[1].endsWith("Ram,12.5"))
            // Ponds+ and Ponds& both reduce to Ponds_, yet they still give two separate CSV files.
            assertEquals(2, zip.entries().toList().count { "_Ponds_" in it.name })
        }

        // Item 0 asks for a name in a TextInputDialogFragment, and confirming it starts the
        // archive export.
        choose(R.id.nav_export, 0)
        lateinit var dialog: TextInputDialogFragment
        idleUntil { activity.supportFragmentManager.fragments.filterIsInstance<TextInputDialogFragment>().firstOrNull()?.also { dialog = it } != null }
        (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitResult()
        // The archive holds the database under Projects/ with the project's name.
        ZipFile(exported("Survey.swmz")).use { zip ->
            assertTrue(zip.getEntry("Projects/Survey.swm2") != null)
        }
    }

    @Test
    fun exportsGeoJsonAndGpx() {
        addPonds()
        exportFromSheet(3)
        ZipFile(exported("Survey.zip")).use { zip ->
            val ponds = zip.entries().toList().filter { it.name.startsWith("Ponds_") }.map { String(zip.getInputStream(it).readBytes()) }
            assertTrue(ponds.toString(), listOf("Pond 0", "Pond 1").all { pond -> ponds.any { pond in it } })
            val parcels = JSONObject(String(zip.getInputStream(zip.getEntry("Parcels.geojson")).readBytes()))
                .getJSONArray("features").getJSONObject(0)
            assertEquals("Ram", parcels.getJSONObject("properties").getString("owner"))
            // The ring of three vertices is closed by a fourth.
            val ring = parcels.getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0)
            // The three parcel vertices come back as a ring of four whose last position equals the
            // first.
            assertEquals(4, ring.length())
            assertEquals(ring.getJSONArray(0).toString(), ring.getJSONArray(3).toString())
        }

        exportFromSheet(7)
        val gpx = exported("Survey.gpx").readText()
        // The well's waypoint keeps the full latitude that Kotlin's string form of the Double
        // gives.
        listOf("<wpt lat=\"27.700000001\" lon=\"85.3\">", "<name>Well 1</name>", "<name>Road 1</name>").forEach { assertTrue(it, it in gpx) }
        // The road's two points plus the parcel's three and its closing repeat give six trkpt; the
        // survey has no recorded tracks.
        assertEquals(2 + 4, Regex("<trkpt ").findAll(gpx).count())
    }

    @Test
    fun shareHandsTheFileToAChooserWithItsType() {
        // Sharing with KML unchecked produces Survey.kmz and hands it on to another app.
        exportFromSheet(1, share = true) { it.rdoKml.isChecked = false }
        // The share ends in a chooser activity that wraps the send intent.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The send intent carries the KMZ MIME type and a stream URI that ends in the file name.
        assertEquals("application/vnd.google-earth.kmz", send.type)
        assertTrue(send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString().endsWith("Survey.kmz"))
    }

    companion object {
        /**
         * Robolectric does not start the manifest's InitializationProvider, which starts WorkManager on a
         * device; each test gets a fresh WorkManager in its place, in the app's own process, where it runs work.
         */
        fun startWorkManager() {
            val app = RuntimeEnvironment.getApplication()
            ShadowApplication.setProcessName(app.packageName)
            val config = Configuration.Builder().setDefaultProcessName(app.packageName).build()
            // Each call replaces any earlier delegate, so every test works with the instance built
            // here.
            WorkManagerImpl.setDelegate(WorkManagerImpl(app, config))
        }

        /** Project "Survey": a point, a line and a polygon layer, one feature each, with two attributes. */
        fun makeSurvey() {
            val db = ProjectDatabase("Survey", false)
            // The layers are Wells (point), Roads (line) and Parcels (polygon), with ids L0 to L2
            // by index.
            listOf(
                Triple("Wells", GeometryType.Point, listOf(27.700000001 to 85.3)),
                Triple("Roads", GeometryType.Line, listOf(27.7 to 85.3, 27.71 to 85.31)),
                Triple("Parcels", GeometryType.Polygon, listOf(27.7 to 85.3, 27.71 to 85.3, 27.71 to 85.31)),
            ).forEachIndexed { i, (name, type, points) ->
                FeatureLayer("L$i", name, type, PointShape.Circle, -65536, 0x40FF0000, 2, "", true, true, i).save(db)
                val owner = AttributeField("L$i-owner", "L$i", "owner", AttributeType.Text, null, 0).also { it.save(db) }
                val depth = AttributeField("L$i-depth", "L$i", "depth", AttributeType.Numeric, null, 1).also { it.save(db) }
                // The feature name drops the layer name's last letter: Wells gives Well 1, Roads
                // gives Road 1 and Parcels gives Parcel 1.
                val feature = Feature(-1, "F$i", "L$i", "${name.dropLast(1)} 1", "checked")
                feature.toContentValues(db, false)
                // Points keep their list order as seq, all at 1300 m and with the same time.
                points.forEachIndexed { seq, (lat, lon) ->
                    TrackPoint("P$i-$seq", "F$i", seq, lat, lon, 1300.0, time = 1_700_000_000_000L).save(db)
                }
                // Every feature gets owner Ram and depth 12.5, the values the export checks look
                // for.
                AttributeValue("F$i", owner.uuid, AttributeType.Text, "Ram").save(db)
                AttributeValue("F$i", depth.uuid, AttributeType.Numeric, "12.5").save(db)
            }
            // The database is closed before openSurvey starts the activity.
            db.close()
        }
    }
}
