/*
 * Drives the project CRS settings in a Robolectric activity. chooseCrs opens project settings and
 * picks a CRS kind, after which the UTM, EPSG, custom Transverse Mercator or projection sheet is
 * filled in. assertPointShownAs taps the test point and reads the X and Y lines from its sidebar.
 * Other tests type a coordinate in the chosen UTM CRS and check degree-minute-second formatting.
 * pickItem always clicks in the latest AlertDialog, so each dialog must be open before its pick.
 */
package np.com.softwel.swmaps

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.room.util.performBlocking
import app.serial.SwitchFunction
import app.callbacks.LoadingDialogs
import app.callbacks.Prefs
import app.callbacks.UnitFormatter
import app.coordinate.CoordinateDialog
import app.crs.EpsgCrsDialogFragment
import app.crs.UtmCrsDialogFragment
import app.crs.ui.CustomCrsSheet
import app.crs.ui.ProjectionCrsSheet
import app.database.gnss.AppDatabaseHolder
import app.database.gnss.CrsDefinition
import app.geo.GeoUtils
import app.quadevan.PointInfoFragment
import app.settings.CrsListFragment
import app.settings.ProjectSettingsFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.textfield.TextInputEditText
import np.com.softwel.swmaps.MainActivityTest.Companion.idleUntil
import np.com.softwel.swmaps.MapToolsTest.Companion.openProjectWithPoints
import np.com.softwel.swmaps.MapToolsTest.Companion.tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import kotlin.math.abs

/**
 * The project CRS chosen from project settings, and a point at 27.7 N 85.3 E shown in it. The
 * expected figures come from an independent Krüger-series Transverse Mercator.
 */
@RunWith(RobolectricTestRunner::class)
class CrsTest {
    /**
     * 85.3 E falls in UTM zone 45, the zone the tests select.
     */
    private val point = LatLng(27.7, 85.3)

    @After
    fun closeProject() {
        // Each CrsDefinition in the list returned by the blocking DAO query is deleted, so
        // definitions saved by one test do not show up in another's list.
        val dao = AppDatabaseHolder.crsDefDao()
        (performBlocking(dao.db, true, false, SwitchFunction(14)) as List<*>).forEach {
            dao.delete(it as CrsDefinition)
        }
        MainActivityTest.closeProject()
    }

    @Test
    fun degreesMinutesSecondsCarryWholeMinutes() {
        val dms = RuntimeEnvironment.getApplication().getString(R.string.v_degrees_minutes_seconds)
        // The unit preference is set to the resource's own degrees-minutes-seconds string, the
        // value formatCoordinate is expected to compare against.
        Prefs.prefs.edit().putString("pref_latlng_unit", dms).commit()
        // 0.7 x 60 is exactly 42 minutes, so the output must read 42' 0.000" and not carry a
        // seconds figure of 60. For 27.7172, 0.7172 x 60 = 43.032 gives 43' and 0.032 x 60 =
        // 1.920", and each result ends with a space.
        assertEquals("27° 42' 0.000\" ", UnitFormatter.formatCoordinate(27.7))
        assertEquals("85° 18' 0.000\" ", UnitFormatter.formatCoordinate(85.3))
        assertEquals("27° 43' 1.920\" ", UnitFormatter.formatCoordinate(27.7172))
    }

    @Test
    fun utmZoneAndEpsgCodeFromProjectSettings() {
        val activity = openProjectWithPoints(point)
        chooseCrs(activity, 1)
        val utm = activity.supportFragmentManager.fragments.filterIsInstance<UtmCrsDialogFragment>().single()
        (utm.binding.store as Spinner).setSelection((45 - 1) * 2)
        utm.dlg.getButton(Dialog.BUTTON_POSITIVE).performClick()
        assertPointShownAs(activity, 332377.023, 3065126.718)

        chooseCrs(activity, 2)
        val epsg = activity.supportFragmentManager.fragments.filterIsInstance<EpsgCrsDialogFragment>().single()
        (epsg.binding.tertiary as TextInputEditText).setText("3857")
        epsg.dlg.getButton(Dialog.BUTTON_POSITIVE).performClick()
        assertPointShownAs(activity, 9495552.565, 3211203.034)
    }

    @Test
    fun customTmAndNepalMutmFromTheCrsList() {
        val activity = openProjectWithPoints(point)
        chooseCrs(activity, 3)
        val list = activity.supportFragmentManager.fragments.filterIsInstance<CrsListFragment>().single()
        list.requireView().findViewById<ImageButton>(R.id.btnAdd).performClick()
        // Item 0 of the add list opens a CustomCrsSheet and item 1 a ProjectionCrsSheet, as the
        // fragments looked up after each pick show.
        pickItem(0)
        val custom = activity.supportFragmentManager.fragments.filterIsInstance<CustomCrsSheet>().single()
        custom.binding!!.apply {
            txtName.setText("TM 85")
            // The point lies 0.3 degrees east of meridian 85. With scale 1 and no datum shift, x
            // is 100000 plus about 29.6 km, giving the asserted 129589.956.
            txtCentralMeridian.setText("85")
            txtFalseEasting.setText("100000")
            txtFalseNorthing.setText("0")
            txtScaleFactor.setText("1")
            txtEllipsoidA.setText("6378137")
            // The flattening is entered as its inverse.
            txtEllipsoidF.setText("298.257223563")
            listOf(txtDatumTx, txtDatumTy, txtDatumTz, txtDatumRx, txtDatumRy, txtDatumRz, txtDatumScale).forEach { it.setText("0") }
            btnSave.performClick()
        }
        idleUntil { list.adapter.count == 1 }
        val listView = list.requireView().findViewById<android.widget.ListView>(R.id.lstCrs)
        // Opened for editing and saved unchanged, the stored definition keeps every figure.
        val stored = list.adapter.getItem(0) as CrsDefinition
        list.adapter.getView(0, null, listView).findViewById<ImageButton>(R.id.btnEdit).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.supportFragmentManager.fragments.filterIsInstance<CustomCrsSheet>().single().binding!!.btnSave.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // getById reloads from the DAO, so the comparison is against the stored row and not the
        // adapter's copy.
        assertEquals(stored.definition, AppDatabaseHolder.crsDefDao().getById(id = stored.id)!!.definition)
        // Clicking the row makes this definition the project CRS that the point is then shown in.
        listView.performItemClick(null, 0, 0)
        assertPointShownAs(activity, 129589.956, 3065232.646)

        chooseCrs(activity, 3)
        // last() takes the newest CrsListFragment, because an earlier list may still be held by
        // the fragment manager.
        val list2 = activity.supportFragmentManager.fragments.filterIsInstance<CrsListFragment>().last()
        list2.requireView().findViewById<ImageButton>(R.id.btnAdd).performClick()
        pickItem(1)
        val mutm = activity.supportFragmentManager.fragments.filterIsInstance<ProjectionCrsSheet>().single()
        mutm.binding!!.apply {
            // Zone index 1 and projection index 0 are chosen; idling lets the spinner listeners
            // update the sheet before it is saved.
            spinnerZone.setSelection(1)
            spinnerProjection.setSelection(0)
            shadowOf(Looper.getMainLooper()).idle()
            btnSave.performClick()
        }
        idleUntil { list2.adapter.count == 2 }
        // The row is found by crsType NEPAL_MUTM rather than by position in the list.
        val row = (0 until 2).first { (list2.adapter.getItem(it) as CrsDefinition).crsType == "NEPAL_MUTM" }
        list2.requireView().findViewById<android.widget.ListView>(R.id.lstCrs).performItemClick(null, row, row.toLong())
        assertPointShownAs(activity, 628433.921, 3065267.721)
    }

    @Test
    fun typedCoordinateInTheProjectCrsAddsThePoint() {
        // With no points given, the count of one below relies on layer-1 starting empty.
        val activity = openProjectWithPoints()
        chooseCrs(activity, 1)
        val utm = activity.supportFragmentManager.fragments.filterIsInstance<UtmCrsDialogFragment>().single()
        (utm.binding.store as Spinner).setSelection((45 - 1) * 2)
        utm.dlg.getButton(Dialog.BUTTON_POSITIVE).performClick()
        // The drawing menu: pick the layer, then add a point by its coordinate.
        activity.contentBinding.drawMenuLayer.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Picks the first entry in the dialog opened by the layer button, expected to be layer-1.
        pickItem(0)
        activity.contentBinding.drawMenuAddCoordinate.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<CoordinateDialog>().single()
        (dialog.binding.spinnerFirst as Spinner).setSelection(0)
        (dialog.binding.inputName as TextInputEditText).setText("3065126.718")
        (dialog.binding.inputValue as TextInputEditText).setText("332377.023")
        (dialog.binding.inputExtra as TextInputEditText).setText("1300")
        (dialog.dialog as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val db = LoadingDialogs.openProject.value!!
        // A tolerance of 1e-7 degrees is about a centimetre, so the inverse projection must undo
        // the forward figures almost exactly.
        db.rawQuery("SELECT p.lat, p.lon, p.elv FROM points p JOIN features f ON p.fid = f.uuid WHERE f.layer_id = 'layer-1'")!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals(27.7, it.getDouble(0), 1e-7)
            assertEquals(85.3, it.getDouble(1), 1e-7)
            assertEquals(1300.0, it.getDouble(2), 1e-6)
        }
    }

    /** Project settings, its CRS button, and the kind at [which] in the list it opens. */
    private fun chooseCrs(activity: MainActivity, which: Int) {
        // RoboMenuItem supplies only the item id, which is all the handler needs here.
        activity.onNavigationItemSelected(RoboMenuItem(R.id.nav_project_settings))
        idleUntil { (activity.getSidebarFragment() as? ProjectSettingsFragment)?.view != null }
        // btnEditCrs opens a list of CRS kinds. which is the index into it: 1 gives UTM, 2 EPSG
        // and 3 the CRS list, as the fragments looked up after each call show.
        activity.getSidebarFragment()!!.requireView().findViewById<ImageButton>(R.id.btnEditCrs).performClick()
        pickItem(which)
    }

    private fun pickItem(which: Int) {
        // Idling first makes the dialog opened by the previous click the latest one; idling
        // afterwards runs whatever the item click started.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, which, which.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the point on the map and finds its projected figures in the point's sidebar. */
    private fun assertPointShownAs(activity: MainActivity, x: Double, y: Double) {
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.contentBinding.drawingView
        // Same conversion as a tap: Mercator first, then view pixels.
        val at = view.toViewPoint(GeoUtils.latLngToMercator(point))
        tap(view, at.x.toFloat(), at.y.toFloat())
        idleUntil { (activity.getSidebarFragment() as? PointInfoFragment)?.view != null }
        val text = texts(activity.getSidebarFragment()!!.requireView())
        // The Lat/Lon lines carry auto UTM; the X and Y lines are in the project CRS.
        val xy = listOf("X", "Y").map { Regex("$it: (-?[\\d.]+)m").find(text)?.groupValues?.get(1)?.toDouble() }
        // The whole sidebar text is the failure message, shown when either figure is off by a
        // centimetre or more.
        assertTrue(text, abs(xy[0]!! - x) < 0.01 && abs(xy[1]!! - y) < 0.01)
    }

    /**
     * Concatenates every TextView's text depth first in layout order, one per line. Any view that
     * is neither a TextView nor a group adds nothing.
     */
    private fun texts(v: View): String = when (v) {
        is TextView -> v.text.toString() + "\n"
        is ViewGroup -> (0 until v.childCount).joinToString("") { texts(v.getChildAt(it)) }
        else -> ""
    }
}
