/*
 * Tests external layers through the map UI. Each test builds a source file on disk, either a
 * GeoPackage through raw SQLite or a shapefile with a dBase table, and saves it as an
 * ExternalLayer in a project. It starts the activity, waits until the layer manager holds the
 * layer, and taps the map where the feature sits. From the info sidebar it opens the edit sheet or
 * the stakeout sheet and checks what they show or write back. Teardown closes the project and
 * clears shared preferences so settings do not carry into the next test.
 */
package app.featureedit

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import app.callbacks.LoadingDialogs
import app.context.ProjectHelper
import app.data.model.ExternalLayer
import app.db.LayerType
import app.db.ProjectDatabase
import app.export3.ShapefileWriter
import app.geo2.LatLngAlt
import app.geo.GeoUtils
import app.gnss.GnssFix
import app.gnss.GnssLocationSource
import app.gnss.LocationSource
import app.gnss3.FixType
import app.velnetra.StakeoutSheet
import com.google.android.gms.maps.model.LatLng
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.MainActivityTest
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.drawingview.DrawingView
import np.com.softwel.swmaps.libs.dbflib.ByteArrayValue
import np.com.softwel.swmaps.libs.dbflib.Field
import np.com.softwel.swmaps.libs.dbflib.IfNonExistent
import np.com.softwel.swmaps.libs.dbflib.Record
import np.com.softwel.swmaps.libs.dbflib.StringValue
import np.com.softwel.swmaps.libs.dbflib.Table
import np.com.softwel.swmaps.libs.dbflib.Type
import np.com.softwel.swmaps.libs.dbflib.Version
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExtFeatureTest {
    @After
    fun closeProject() {
        MainActivityTest.closeProject()
        ProjectHelper.getPreferences().edit().clear().commit()
    }

    /** A GeoPackage with one table of point features in EPSG:4326. */
    private fun geoPackage(): File {
        // The old file is deleted first so rows from an earlier run are not carried over;
        // openOrCreateDatabase then builds it from nothing.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "wells.gpkg")
        file.delete()
        val db = SQLiteDatabase.openOrCreateDatabase(file, null)
        // Only two metadata tables are made. One holds the SRS row; the other ties table wells,
        // column geom, to srs 4326.
        db.execSQL("CREATE TABLE gpkg_spatial_ref_sys(srs_name TEXT, srs_id INTEGER PRIMARY KEY, organization TEXT, organization_coordsys_id INTEGER, definition TEXT, description TEXT)")
        db.execSQL("INSERT INTO gpkg_spatial_ref_sys VALUES ('WGS 84', 4326, 'EPSG', 4326, '', '')")
        db.execSQL("CREATE TABLE gpkg_geometry_columns(table_name TEXT, column_name TEXT, geometry_type_name TEXT, srs_id INTEGER, z INTEGER, m INTEGER)")
        db.execSQL("INSERT INTO gpkg_geometry_columns VALUES ('wells', 'geom', 'POINT', 4326, 0, 0)")
        db.execSQL("CREATE TABLE wells(fid INTEGER PRIMARY KEY, geom BLOB, name TEXT, depth REAL)")
        // GeoPackage binary header (GP, version 0, little endian, no envelope), then a WKB point.
        val blob = ByteBuffer.allocate(29).order(ByteOrder.LITTLE_ENDIAN)
            .put(0x47).put(0x50).put(0).put(1).putInt(4326)
            .put(1).putInt(1).putDouble(84.0).putDouble(28.2).array()
        // The blob is 29 bytes: an 8-byte header, then 1 byte-order byte, 4 type bytes and two
        // 8-byte doubles. WKB puts x (84.0, longitude) before y (28.2, latitude), which matches
        // the tap at LatLng(28.2, 84.0). fid 5 is the key the edit test reads back.
        db.execSQL("INSERT INTO wells(fid, geom, name, depth) VALUES (5, ?, 'Well A', 12.5)", arrayOf(blob))
        db.close()
        return file
    }

    private fun tapOn(activity: MainActivity, at: LatLng) {
        val map = activity.findViewById<DrawingView>(R.id.drawingView)
        // The LatLng goes to Mercator and then to view pixels, so the tap lands where the map
        // draws that position in its current view.
        val p = map.toViewPoint(GeoUtils.latLngToMercator(at))
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same pixel, 50 ms apart, make the tap. Running 400 ms of
        // main-looper time then lets the queued handling finish before the test looks for the
        // sidebar.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x.toFloat(), p.y.toFloat(), 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x.toFloat(), p.y.toFloat(), 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    /**
     * This collects the text of every TextView depth first. EditText and Button are TextView
     * subclasses, so their text is included too.
     */
    private fun texts(v: View, out: ArrayList<String> = ArrayList()): ArrayList<String> {
        if (v is TextView) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    /**
     * The default layer points at a freshly rebuilt wells.gpkg and limits it to the wells table
     * through gpkgLayers.
     */
    private fun start(layer: ExternalLayer = ExternalLayer("wells-layer", "Wells", LayerType.GeoPackage, geoPackage().absolutePath, 1).apply { gpkgLayers = "wells" }): MainActivity {
        val db = ProjectDatabase("Wells", false)
        layer.save(db)
        db.close()
        val activity = MainActivityTest.start()
        MainActivityTest.idleUntil { LoadingDialogs.openProject.value?.projectName == "Wells" }
        // The test waits until the map's layer list contains this uuid, then runs one more second
        // of main-looper time before any tap.
        MainActivityTest.idleUntil { activity.mapViewModel.layerManager.layers.findLayer(layer.uuid) != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return activity
    }

    @Test
    fun opensAGeoPackageFeatureAndSavesAnEdit() {
        val activity = start()
        tapOn(activity, LatLng(28.2, 84.0))
        MainActivityTest.idleUntil { activity.getSidebarFragment() is ExtFeatureInfoFragment }
        val info = activity.getSidebarFragment() as ExtFeatureInfoFragment
        assertTrue(texts(info.requireView()).contains("Well A"))

        info.requireView().findViewById<View>(R.id.btnEdit).performClick()
        MainActivityTest.idleUntil { activity.supportFragmentManager.fragments.any { it is FeatureEditSheet } }
        val sheet = activity.supportFragmentManager.fragments.first { it is FeatureEditSheet } as FeatureEditSheet
        val edits = ArrayList<EditText>()
        // Only EditTexts that are shown get collected, so a hidden input cannot be taken for the
        // name field.
        fun collect(v: View) {
            if (v is EditText && v.isShown) edits.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(sheet.requireView())
        // The name input is found by its current text, not by id.
        edits.first { it.text.toString() == "Well A" }.setText("Well B")
        sheet.requireView().findViewById<Button>(R.id.btnSave).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The GeoPackage is reopened read-only outside the app, so the assertions see what was
        // actually written to the file.
        val gpkg = SQLiteDatabase.openDatabase(File(RuntimeEnvironment.getApplication().filesDir, "wells.gpkg").path, null, SQLiteDatabase.OPEN_READONLY)
        val c = gpkg.rawQuery("SELECT name, depth FROM wells WHERE fid = 5", null)
        c.moveToFirst()
        assertEquals("Well B", c.getString(0))
        // depth was not edited and must read back unchanged as 12.5.
        assertEquals(12.5, c.getDouble(1), 0.0)
        c.close()
        gpkg.close()
    }

    @Test
    fun editSheetOfAShapefileFeatureShowsAnUnsetLogicalFieldAsFalse() {
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "shapefiles").apply { mkdirs() }
        // The writer produces one point at 28.2 N 84.0 E with its .shx and .prj. Any pits.dbf is
        // then deleted so the Table below creates it new with its own fields.
        ShapefileWriter(File(dir, "pits.shp"), File(dir, "pits.shx"), File(dir, "pits.prj"), true, 1)
            .writePoints(listOf(LatLngAlt(28.2, 84.0, 0.0)))
        File(dir, "pits.dbf").delete()
        // The table is dBase IV with two fields: a 20-character NAME and a 1-character logical
        // LINED.
        Table(File(dir, "pits.dbf"), Version.DBASE_4, listOf(Field("NAME", Type.CHARACTER, 20), Field("LINED", Type.LOGICAL, 1))).apply {
            open(IfNonExistent.CREATE)
            // "?" is a LOGICAL field left unset.
            addRecord(Record(mapOf("NAME" to StringValue("P1"), "LINED" to ByteArrayValue("?".toByteArray()))))
            close()
        }
        val activity = start(ExternalLayer("pits-layer", "Pits", LayerType.Shapefile, File(dir, "pits.shp").absolutePath, 1))
        tapOn(activity, LatLng(28.2, 84.0))
        MainActivityTest.idleUntil { activity.getSidebarFragment() is ExtFeatureInfoFragment }
        (activity.getSidebarFragment() as ExtFeatureInfoFragment).requireView().findViewById<View>(R.id.btnEdit).performClick()
        MainActivityTest.idleUntil { activity.supportFragmentManager.fragments.any { it is FeatureEditSheet } }
        val sheet = activity.supportFragmentManager.fragments.first { it is FeatureEditSheet } as FeatureEditSheet
        val rows = sheet.requireView().findViewById<ViewGroup>(R.id.lstAttributes)
        // There is one row per dbf field. Row 1 is LINED, and its spinner must show the unset
        // value as False.
        assertEquals(2, rows.childCount)
        assertEquals("False", rows.getChildAt(1).findViewById<Spinner>(R.id.spnAttrValue).selectedItem)
    }

    @Test
    fun stakeoutShowsDistanceAndBearingToThePoint() {
        val activity = start()
        tapOn(activity, LatLng(28.2, 84.0))
        MainActivityTest.idleUntil { activity.getSidebarFragment() is ExtFeatureInfoFragment }
        val info = activity.getSidebarFragment() as ExtFeatureInfoFragment
        // btnLocatePoint opens the stakeout sheet for the tapped feature.
        info.requireView().findViewById<View>(R.id.btnLocatePoint).performClick()
        MainActivityTest.idleUntil { activity.supportFragmentManager.fragments.any { it is StakeoutSheet } }
        val sheet = activity.supportFragmentManager.fragments.first { it is StakeoutSheet } as StakeoutSheet

        // A position about 111 m south of the well, from the receiver, timed before the evaluation limit.
        val fix = GnssFix(LocationSource.InternalGnss)
        fix.timestamp = 1767225600000L
        fix.latitude = 28.199
        fix.longitude = 84.0
        fix.fixType = FixType.RtkFix
        // The fix enters through the GNSS source's update call. Idling the main looper afterwards
        // lets posted UI updates reach the labels before they are read.
        GnssLocationSource.onFixUpdated(fix, true)
        shadowOf(Looper.getMainLooper()).idle()
        val view = sheet.requireView()
        // Grid distance and bearing in UTM zone 45: north is 1.4° east of grid north at 84° E.
        assertEquals("110.897m", view.findViewById<TextView>(R.id.lblDr).text.toString())
        assertEquals("1.4°", view.findViewById<TextView>(R.id.lblDAng).text.toString())
    }
}
