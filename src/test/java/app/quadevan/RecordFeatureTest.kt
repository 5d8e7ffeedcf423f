/*
 * Records features from the record-feature sidebar. Point and line layers with attribute fields
 * are written to a new project, and the sidebar is opened from the navigation menu. Attribute
 * values are typed, and GNSS positions are fed in through fix(...) before each record press. The
 * tracking test starts TrackFeatureRecorderService under Robolectric and counts the points stored
 * as positions arrive. The @After step closes the project, stops tracking still running in the
 * static FeatureTracking state and clears preferences.
 */
package app.quadevan

import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import app.callbacks.LoadingDialogs
import app.context.ProjectHelper
import app.data.model.AttributeField
import app.data.model.FeatureLayer
import app.db.AttributeType
import app.db.GeometryType
import app.db.PointShape
import app.db.ProjectDatabase
import app.gnss.GnssFix
import app.gnss.GnssLocationSource
import app.gnss.LocationSource
import app.gnss3.FixType
import com.google.android.material.navigation.NavigationView
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.MainActivityTest
import np.com.softwel.swmaps.R
import android.view.View
import android.widget.TextView
import np.com.softwel.swmaps.tracks.TrackFeatureRecorderService
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tracking.FeatureTracking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordFeatureTest {
    @After
    fun closeProject() {
        MainActivityTest.closeProject()
        // FeatureTracking is static, so a test that failed mid-track would otherwise leave
        // recording on for the next test.
        if (FeatureTracking.isTracking) FeatureTracking.stopRecording()
        ProjectHelper.getPreferences().edit().clear().commit()
    }

    /** A fix of the device's receiver, timed before the evaluation limit, given where its NmeaParser hands it on. */
    private fun fix(lat: Double, lon: Double, dt: Long = 0L) {
        val fix = GnssFix(LocationSource.InternalGnss)
        // dt offsets the time in milliseconds, so later calls give later positions: 5000 puts the
        // second track position five seconds after the first.
        fix.timestamp = 1767225600000L + dt // 2026-01-01
        fix.latitude = lat
        fix.longitude = lon
        fix.altitude = 1300.0
        // Every position is RtkFix at 1300 m altitude; only latitude, longitude and time vary
        // between calls.
        fix.fixType = FixType.RtkFix
        GnssLocationSource.onFixUpdated(fix, true)
    }

    private fun layer(db: ProjectDatabase, name: String, type: GeometryType, z: Int): FeatureLayer {
        // The id is the name plus -id, so Poles gives Poles-id. The attribute fields and the SQL
        // checks name layers by that id.
        val layer = FeatureLayer("$name-id", name, type, PointShape.Circle, 0, 0, 2, "", true, false, z)
        layer.save(db)
        return layer
    }

    @Test
    fun recordsAPointAndALineWithAttributes() {
        val db = ProjectDatabase("Record", false)
        // Poles gets z 1 and Roads z 2; selecting index 1 in the layer spinner later is expected
        // to reach Roads-id.
        layer(db, "Poles", GeometryType.Point, 1)
        AttributeField("f-height", "Poles-id", "Height", AttributeType.Numeric, null, 0).save(db)
        AttributeField("f-kind", "Poles-id", "Kind", AttributeType.Options, "wood||steel", 1).save(db)
        layer(db, "Roads", GeometryType.Line, 2)
        AttributeField("f-surface", "Roads-id", "Surface", AttributeType.Text, null, 0).save(db)
        db.close()
        val activity = MainActivityTest.start()
        MainActivityTest.idleUntil { LoadingDialogs.openProject.value?.projectName == "Record" }
        val menu = activity.findViewById<NavigationView>(R.id.navView).menu
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_record_feature))
        MainActivityTest.idleUntil { activity.getSidebarFragment() is RecordFeatureSidebarFragment }
        val sidebar = activity.getSidebarFragment() as RecordFeatureSidebarFragment
        // Waiting for two attributes makes sure the form shows the Poles fields, Height and Kind,
        // before it is filled.
        MainActivityTest.idleUntil { sidebar.attributeFragment?.attributes?.size == 2 }

        // Point layer: attribute values typed into the form, then the position recorded.
        val form = sidebar.attributeFragment!!.requireView()
        // collect gathers EditTexts whether shown or not, so first { it.isShown } picks the first
        // visible one, expected to be Height.
        val edits = ArrayList<android.view.View>()
        collect(form, EditText::class.java, edits)
        (edits.first { it.isShown } as EditText).setText("7.5")
        val spinners = ArrayList<android.view.View>()
        collect(form, Spinner::class.java, spinners)
        (spinners.first { it.isShown } as Spinner).setSelection(1)
        // With a condition that is already true, idleUntil is used here only for its idling
        // between steps.
        MainActivityTest.idleUntil { true }
        // The position is pushed before the record press so that a current position exists when
        // the point is taken.
        fix(27.7, 85.3)
        MainActivityTest.idleUntil { true }
        activity.findViewById<ImageButton>(R.id.btnRecord).performClick()
        MainActivityTest.idleUntil { true }
        val project = LoadingDialogs.openProject.value!!
        // One feature, one point and both attribute values are expected. The values are matched by
        // their text, 7.5 and steel.
        assertEquals(1, project.queryInt("SELECT COUNT(*) FROM features WHERE layer_id = 'Poles-id';"))
        assertEquals(1, project.queryInt("SELECT COUNT(*) FROM points;"))
        assertEquals(1, project.queryInt("SELECT COUNT(*) FROM attribute_values WHERE value = '7.5';"))
        assertEquals(1, project.queryInt("SELECT COUNT(*) FROM attribute_values WHERE value = 'steel';"))

        // Line layer: a named new feature from the first position, its next vertex from the second.
        activity.findViewById<Spinner>(R.id.spnLayers).setSelection(1)
        // The wait checks that the form has switched to Roads-id and rebuilt its view before the
        // name and surface are typed.
        MainActivityTest.idleUntil { sidebar.attributeFragment?.layerId == "Roads-id" && sidebar.attributeFragment?.view != null }
        activity.findViewById<EditText>(R.id.txtName).setText("Main road")
        val lineEdits = ArrayList<android.view.View>()
        collect(sidebar.attributeFragment!!.requireView(), EditText::class.java, lineEdits)
        (lineEdits.first { it.isShown } as EditText).setText("gravel")
        // The first press, made while the first position is current, starts the named line. The
        // second press, after a new position, adds its next vertex.
        activity.findViewById<ImageButton>(R.id.btnRecord).performClick()
        fix(27.701, 85.301)
        MainActivityTest.idleUntil { true }
        activity.findViewById<ImageButton>(R.id.btnRecord).performClick()
        MainActivityTest.idleUntil { true }
        assertEquals(1, project.queryInt("SELECT COUNT(*) FROM features WHERE layer_id = 'Roads-id' AND name = 'Main road';"))
        assertEquals(2, project.queryInt("SELECT COUNT(*) FROM points p JOIN features f ON p.fid = f.uuid WHERE f.layer_id = 'Roads-id';"))
        // Two vertices with MAX(seq) of 1 means sequence numbers start at 0 and rise by one per
        // vertex.
        assertEquals(1, project.queryInt("SELECT MAX(seq) FROM points p JOIN features f ON p.fid = f.uuid WHERE f.layer_id = 'Roads-id';"))
        assertEquals(1, project.queryInt("SELECT COUNT(*) FROM attribute_values WHERE field_id = 'f-surface' AND value = 'gravel';"))

        // Closing the sidebar leaves no attribute form behind in the activity.
        sidebar.requireView().findViewById<ImageButton>(R.id.btnClose).performClick()
        MainActivityTest.idleUntil { true }
        // Closing the sidebar must also remove the AttributeListFragment from the activity's
        // fragment manager.
        assertEquals(listOf<Any>(), activity.supportFragmentManager.fragments.filterIsInstance<AttributeListFragment>())
    }

    @Test
    fun tracksALineFromPositions() {
        val db = ProjectDatabase("Tracking", false)
        layer(db, "Fences", GeometryType.Line, 1)
        db.close()
        val activity = MainActivityTest.start()
        MainActivityTest.idleUntil { LoadingDialogs.openProject.value?.projectName == "Tracking" }
        val menu = activity.findViewById<NavigationView>(R.id.navView).menu
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_record_feature))
        MainActivityTest.idleUntil { (activity.getSidebarFragment() as? RecordFeatureSidebarFragment)?.attributeFragment != null }
        activity.findViewById<EditText>(R.id.txtName).setText("North fence")
        // The track button starts a service. Robolectric only records that start, so the test
        // builds the service from the recorded intent and runs it itself.
        activity.findViewById<ImageButton>(R.id.btnTrack).performClick()
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(TrackFeatureRecorderService::class.java.name, started.component!!.className)
        // create() and then startCommand(0, 1) drive the service's lifecycle with flags 0 and
        // start id 1.
        val service = Robolectric.buildService(TrackFeatureRecorderService::class.java, started).create().startCommand(0, 1)
        try {
            // Three positions 5 s apart, each 0.0003 degrees (about 33 m) further north, are each
            // expected to become a track point.
            fix(27.7, 85.3, 0)
            fix(27.7003, 85.3, 5000)
            fix(27.7006, 85.3, 10000)
            MainActivityTest.idleUntil { true }
            val project = LoadingDialogs.openProject.value!!
            assertEquals(3, project.queryInt("SELECT COUNT(*) FROM points p JOIN features f ON p.fid = f.uuid WHERE f.name = 'North fence';"))
            // The label counts the stored points and must be visible while tracking.
            assertEquals("Tracking: 3 points", activity.findViewById<TextView>(R.id.lblTracking).text.toString())
            assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.lblTracking).visibility)
            // A second press on btnTrack stops tracking; the finally block still destroys the
            // service if an assert fails first.
            activity.findViewById<ImageButton>(R.id.btnTrack).performClick()
        } finally {
            service.destroy()
        }
        // The test waits for FeatureTracking.isTracking to drop before checking that the label is
        // gone again.
        MainActivityTest.idleUntil { !FeatureTracking.isTracking }
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.lblTracking).visibility)
    }

    /**
     * Unlike a shown-only filter, this adds hidden views too, so callers pick the shown ones
     * themselves.
     */
    private fun collect(v: android.view.View, type: Class<*>, out: ArrayList<android.view.View>) {
        if (type.isInstance(v)) out.add(v)
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), type, out)
    }
}
