/*
 * Runs CSV import end to end under Robolectric. Each test writes a project database with one point
 * layer and puts CSV text in the Import folder. It then starts the main activity, opens the import
 * sheet from the drawer, and reads the stored features and points straight from SQL. Results are
 * judged by the latest toast and by the rows found. In these tests, file-type position 0 goes with
 * easting/northing files and position 1 with latitude/longitude files.
 */
package app.csvimport

import android.graphics.Color
import android.widget.ListView
import android.widget.Spinner
import app.callbacks.LoadingDialogs
import app.callbacks.StorageDirs
import app.data.model.FeatureLayer
import app.db.GeometryType
import app.db.ProjectDatabase
import crs.Crs
import crs.UtmAutoCrs
import crs2.EpsgProjectedCrs
import app.db.PointShape
import com.google.android.material.navigation.NavigationView
import java.io.File
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.MainActivityTest
import np.com.softwel.swmaps.MainActivityTest.Companion.idleUntil
import np.com.softwel.swmaps.MainActivityTest.Companion.start
import np.com.softwel.swmaps.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CsvImportTest {
    /**
     * One CRS object both sets the project projection and projects the test coordinates, so
     * expected and imported values come from the same definition.
     */
    private val utm45 = EpsgProjectedCrs("WGS 84 / UTM zone 45N", 32645, "m")

    @After
    fun closeProject() {
        MainActivityTest.closeProject()
    }

    /** A project in UTM zone 45 with one point layer, opened on the map, the CSV files in the Import folder. */
    private fun openProject(vararg files: Pair<String, String>, crs: Crs = utm45): MainActivity {
        // The database is closed before the activity starts so the activity opens it itself. The
        // layer uuid layer-1 is what importedPoints filters on.
        ProjectDatabase("Survey", false).apply {
            setProjection(crs)
            FeatureLayer("layer-1", "Poles", GeometryType.Point, PointShape.values()[0], Color.RED, Color.RED, 2, "", true, true, 0).save(this)
        }.close()
        // The files are written before the activity starts, so they already exist when the import
        // sheet lists the folder.
        val dir = File(StorageDirs.storageRoot, "Import").apply { mkdirs() }
        for ((name, text) in files) File(dir, name).writeText(text)
        val activity = start()
        // Opening the project is asynchronous, so the test waits until the loading state reports
        // this project by name.
        idleUntil { LoadingDialogs.openProject.value?.projectName == "Survey" }
        return activity
    }

    /** Opens the sheet from the drawer, picks the file and the file type, and presses import. */
    private fun import(activity: MainActivity, file: String, fileType: Int) {
        val menu = activity.findViewById<NavigationView>(R.id.navView)!!.menu
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_import_csv))
        idleUntil { activity.supportFragmentManager.fragments.any { it is CsvImportSheet && it.view != null } }
        val sheet = activity.supportFragmentManager.fragments.first { it is CsvImportSheet } as CsvImportSheet
        val view = sheet.requireView()
        val files = view.findViewById<ListView>(R.id.lstFiles)
        // This checks the row whose item equals the file name. If the file is not listed, first
        // throws and the test fails.
        files.setItemChecked((0 until files.count).first { files.getItemAtPosition(it) == file }, true)
        view.findViewById<Spinner>(R.id.spnFileType).setSelection(fileType)
        view.findViewById<android.view.View>(R.id.btnAdd).performClick()
        // The import counts as finished once the sheet is being removed or is no longer attached.
        idleUntil { sheet.isRemoving || !sheet.isAdded }
    }

    private fun importedPoints(): List<Triple<String, Double, Double>> {
        val list = ArrayList<Triple<String, Double, Double>>()
        // The query joins features to their points on points.fid = features.uuid and orders by
        // name, so rows from both files come back in a fixed order for the assertions.
        LoadingDialogs.openProject.value!!.rawQueryWithArgs(
            "SELECT features.name, points.lat, points.lon FROM features JOIN points ON points.fid = features.uuid WHERE layer_id=? ORDER BY features.name",
            arrayOf("layer-1"))!!.use {
            while (it.moveToNext()) list.add(Triple(it.getString(0), it.getDouble(1), it.getDouble(2)))
        }
        return list
    }

    @Test
    fun importsUtmAndLatitudeLongitudeFilesIntoThePointLayer() {
        val places = listOf(27.70 to 85.30, 27.71 to 85.31, 27.72 to 85.32)
        // Each place is projected to easting and northing with the project's own CRS. Every row
        // carries the description pole, while the lat/lon rows below leave it empty.
        val utm = places.mapIndexed { i, (lat, lon) -> utm45.project(lat, lon).let { "U$i,${it.x},${it.y},1300,pole" } }
        val latLon = places.mapIndexed { i, (lat, lon) -> "L$i,$lat,$lon,1300," }
        val activity = openProject(
            "utm.csv" to "station,easting,northing,elevation,description\n" + utm.joinToString("\n"),
            "latlon.csv" to "station,latitude,longitude,elevation,description\n" + latLon.joinToString("\n"))

        import(activity, "utm.csv", 0)
        assertEquals(activity.getString(R.string.csv_imported), ShadowToast.getTextOfLatestToast())
        import(activity, "latlon.csv", 1)
        assertEquals(activity.getString(R.string.csv_imported), ShadowToast.getTextOfLatestToast())

        val points = importedPoints()
        // A row with a description is stored as name, colon, description, as in U0: pole. A row
        // with an empty description keeps its bare name. Sorted by name, the L rows come before
        // the U rows.
        assertEquals(listOf("L0", "L1", "L2", "U0: pole", "U1: pole", "U2: pole"), points.map { it.first })
        for ((i, p) in points.withIndex()) {
            // i % 3 maps both blocks back to the same list. Index 3 (U0) is compared with
            // places[0] because both files were built from places in the same order. A tolerance
            // of 1e-7 degrees allows for the projection round trip.
            assertEquals(places[i % 3].first, p.second, 1e-7)
            assertEquals(places[i % 3].second, p.third, 1e-7)
        }
    }

    @Test
    fun anEmptyFileOrAMissingColumnImportsNoPoint() {
        // empty.csv has no content at all. short.csv has no header and three columns where the
        // lat/lon layout has five. Both imports still report success, yet no point is stored.
        val activity = openProject("empty.csv" to "", "short.csv" to "P1,27.7,85.3\nP2,27.8,85.4")
        import(activity, "empty.csv", 1)
        assertEquals(activity.getString(R.string.csv_imported), ShadowToast.getTextOfLatestToast())
        import(activity, "short.csv", 1)
        assertEquals(activity.getString(R.string.csv_imported), ShadowToast.getTextOfLatestToast())
        assertEquals(0, importedPoints().size)
    }

    @Test
    fun eastingsAndNorthingsNeedAFixedProjectCrs() {
        // The project CRS is UtmAutoCrs here. The import must refuse easting/northing input under
        // it and leave the layer empty.
        val activity = openProject("utm.csv" to "P1,330000,3065000,1300,", crs = UtmAutoCrs())
        val menu = activity.findViewById<NavigationView>(R.id.navView)!!.menu
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_import_csv))
        idleUntil { activity.supportFragmentManager.fragments.any { it is CsvImportSheet && it.view != null } }
        val view = activity.supportFragmentManager.fragments.first { it is CsvImportSheet }.requireView()
        // No file type is chosen, so the spinner stays at its initial position.
        view.findViewById<ListView>(R.id.lstFiles).setItemChecked(0, true)
        view.findViewById<android.view.View>(R.id.btnAdd).performClick()
        assertEquals(activity.getString(R.string.project_crs_not_set), ShadowToast.getTextOfLatestToast())
        assertEquals(0, importedPoints().size)
    }
}
