/*
 * Exercises the map controls of MainActivity on a project built by openProjectWithPoints: zoom,
 * extents, rotation, my-location and follow, measuring length and area, and searching by feature
 * name. Zoom animation, layer loading and fix handling finish on other threads or on later looper
 * turns, so each step waits on view or view-model state through idleUntil. Touch input is fed as
 * raw MotionEvents through tap(), which waits out the double-tap time so each tap counts alone.
 * After every test a default fix is dispatched and the project closed, because LocationManager2
 * and LoadingDialogs keep their state from one test to the next.
 */
package np.com.softwel.swmaps

import android.app.SearchManager
import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import app.callbacks.LoadingDialogs
import app.callbacks.UnitFormatter
import app.data.model.FeatureLayer
import app.db.GeometryType
import app.db.PointShape
import app.db.ProjectDatabase
import app.edit.PointAddAction
import app.geo.GeoUtils
import app.gnss.GnssFix
import app.gnss.LocationManager2
import app.gnss.LocationSource
import app.gnss3.FixType
import app.measure.MeasureMode
import app.quadevan.PointInfoFragment
import com.google.android.gms.maps.model.LatLng
import compass.CompassSidebarFragment
import geodesy.GeodesicUtils
import np.com.softwel.swmaps.MainActivityTest.Companion.idleUntil
import np.com.softwel.swmaps.MainActivityTest.Companion.start
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class MapToolsTest {
    @After
    fun closeProject() {
        // A fix at 0,0 counts as none; an invalid one drops the my-location marker.
        LocationManager2.dispatchLocation(GnssFix(LocationSource.InternalGnss))
        MainActivityTest.closeProject()
    }

    @Test
    fun mapButtonsMoveTheDrawingView() {
        val activity = openProjectWithPoints(LatLng(27.70, 85.30), LatLng(27.72, 85.33))
        val buttons = activity.contentBinding
        val view = buttons.drawingView
        // Extents are valid only once the view has a size and something to frame. The zoom read
        // before that point would be wrong as the base for the doubling checks.
        idleUntil { view.width > 0 && view.extents.isValid() }
        val scale = view.getZoom()
        buttons.btnZoomIn.performClick()
        // Zoom steps come from a timer thread.
        idleUntil { !view.animating && abs(view.getZoom() - 2 * scale) < 1e-6 * scale }
        buttons.btnZoomOut.performClick()
        idleUntil { !view.animating && abs(view.getZoom() - scale) < 1e-6 * scale }

        // Extents frame both points, centred between them.
        val corners = listOf(LatLng(27.70, 85.30), LatLng(27.72, 85.33)).map { GeoUtils.latLngToMercator(it) }
        // The midpoint is the sum of the two Mercator corners halved.
        val middle = corners[0].plus(corners[1]).scaled(0.5)
        buttons.btnZoomExtents.performClick()
        // The view must be centred within 1 unit of the midpoint. The width bound makes sure the
        // view frames the points closely, and does not pass just because a wide view also contains
        // them.
        idleUntil { view.extents.center().minus(middle).length() < 1.0 && view.extents.width() < 20000 }
        corners.forEach { assertTrue(view.extents.containsPoint(it)) }

        buttons.btnLocationAutoRotate.performClick()
        // Auto-rotate is checked through the map view model, which is updated after the looper
        // runs.
        idleUntil { activity.mapViewModel.autoRotate.value == true }
        // Reset rotation and refresh are only clicked here; nothing is checked after them.
        buttons.btnResetRotation.performClick()
        buttons.btnRefreshMap.performClick()
        // My location moves to the last fix; a second tap within a second follows it.
        val fix = GnssFix(LocationSource.InternalGnss).apply { latitude = 27.9; longitude = 85.6; fixType = FixType.Single }
        LocationManager2.dispatchLocation(fix)
        // My-location reads the tracker's last fix, so the test waits until the dispatched fix has
        // reached it before pressing the button.
        idleUntil { activity.mapViewModel.locationTracker.lastFix == fix }
        buttons.btnMyLocation.performClick()
        idleUntil { view.extents.center().minus(GeoUtils.latLngToMercator(fix.latLng)).length() < 1.0 }
        buttons.btnMyLocation.performClick()
        idleUntil { activity.mapViewModel.followLocation.value == true }
        // A RoboMenuItem carrying the compass id goes through the same handler a drawer pick uses.
        activity.onNavigationItemSelected(RoboMenuItem(R.id.nav_compass))
        idleUntil { activity.getSidebarFragment() is CompassSidebarFragment }
    }

    @Test
    fun measureLengthAndAreaOverThreeTappedPoints() {
        val activity = openProjectWithPoints()
        val buttons = activity.contentBinding
        val view = buttons.drawingView
        val measure = activity.mapViewModel.measureController
        idleUntil { view.width > 0 && view.extents.isValid() }
        val taps = listOf(60f to 100f, 250f to 120f, 160f to 300f)
        // The taps are converted to latitude and longitude with the view's own transform. The
        // expected results are therefore built from the very points the controller receives.
        val points = taps.map { (x, y) -> GeoUtils.mercatorToLatLng(view.toWorldPoint(app.geo2.Vec2(x.toDouble(), y.toDouble()))) }

        buttons.btnMeasureLength.performClick()
        idleUntil { measure.mode.value == MeasureMode.LENGTH }
        taps.forEach { (x, y) -> tap(view, x, y) }
        idleUntil { measure.points.size == 3 }
        val length = GeodesicUtils.pathLength(ArrayList(points))
        assertTrue(length > 0)
        // The text is built with the same formatter and prefix, so the check does not depend on
        // the unit setting.
        idleUntil { measure.resultText.value == "Length: ${UnitFormatter.formatDistanceUnit(length)}" }
        // Undo drops the last point, so the result becomes the length of the first two points
        // only.
        buttons.btnUndoMeasure.performClick()
        idleUntil { measure.resultText.value == "Length: ${UnitFormatter.formatDistanceUnit(GeodesicUtils.pathLength(ArrayList(points.take(2))))}" }

        buttons.btnMeasureArea.performClick()
        // Switching to area mode must clear the three length points before new taps are taken.
        idleUntil { measure.mode.value == MeasureMode.AREA && measure.points.isEmpty() }
        taps.forEach { (x, y) -> tap(view, x, y) }
        idleUntil { measure.points.size == 3 }
        val info = GeodesicUtils.computeAreaInfo(points)
        idleUntil {
            measure.resultText.value == "Area: ${UnitFormatter.formatArea(info.area)}" +
                "\nPerimeter: ${UnitFormatter.formatDistanceUnit(info.perimeter)}"
        }
        // A measured point dragged in drawing mode follows the finger.
        val (x, y) = taps[1]
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + 20, y + 20, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + 20, y + 20, 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(measure.points[1] != points[1])
        // Pressing the active mode's button again turns measuring off.
        buttons.btnMeasureArea.performClick()
        idleUntil { measure.mode.value == MeasureMode.NONE }
    }

    @Test
    fun searchFindsAFeatureByNameAndOpensIt() {
        val activity = openProjectWithPoints(LatLng(27.70, 85.30), LatLng(27.72, 85.33))
        val db = LoadingDialogs.openProject.value!!
        // Of the two points, only the one at 27.72 passes lat > 27.71, so this picks the second
        // point's feature.
        val featureId = db.rawQuery("SELECT f.uuid FROM features f JOIN points p ON p.fid = f.uuid WHERE p.lat > 27.71")!!
            .use { it.moveToFirst(); it.getString(0) }
        // Renaming the feature to Old Well gives it a match for the lower-case query "well", so
        // the search must ignore case.
        db.updateByUuid("features", ContentValues().apply { put("name", "Old Well") }, arrayOf(featureId))
        activity.contentBinding.btnSearch.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The search dialog asks the provider for suggestions as the user types.
        val uri = Uri.parse("content://np.com.softwel.swmaps.search/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/well")
        var data: String? = null
        // The query is retried until the first row carries intent data. While the cursor is null
        // or empty, data stays null and the loop goes on.
        idleUntil {
            activity.contentResolver.query(uri, null, null, null, null)?.use {
                if (it.moveToFirst()) data = it.getString(it.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA))
            }
            data != null
        }
        // Picking the suggestion sends ACTION_SEARCH back to the activity.
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
            .invoke(activity, Intent(Intent.ACTION_SEARCH).setData(Uri.parse(data)))
        // Handling ACTION_SEARCH with the suggestion's data must open the point info sidebar.
        idleUntil { activity.getSidebarFragment() is PointInfoFragment }
        val pointId = db.rawQuery("SELECT uuid FROM points WHERE fid = '$featureId'")!!.use { it.moveToFirst(); it.getString(0) }
        // The sidebar must show the vertex stored under the renamed feature, found through its
        // fid.
        assertEquals(pointId, (activity.getSidebarFragment() as PointInfoFragment).pointUuid)
    }

    companion object {
        /** A project "Tools" with a point layer "Wells" holding the given points, open on the map. */
        fun openProjectWithPoints(vararg points: LatLng): MainActivity {
            // The database is closed again before start(), so the activity opens the project
            // itself.
            val db = ProjectDatabase("Tools", false)
            // PointShape.values()[0] takes whichever shape is declared first; the test needs no
            // particular shape.
            FeatureLayer("layer-1", "Wells", GeometryType.Point, PointShape.values()[0],
                Color.RED, Color.RED, 2, "", true, true, 0).save(db)
            db.close()
            val activity = start()
            idleUntil { LoadingDialogs.openProject.value?.projectName == "Tools" }
            // Points added once the map holds the layer are drawn at once.
            idleUntil { activity.mapViewModel.layerManager.layers.findLayer("layer-1") != null }
            // Each point is applied straight to the map view model, without going through any
            // editing UI.
            points.forEach { PointAddAction("layer-1", it, 0.0, "", 0).applyToMap(activity.mapViewModel) }
            return activity
        }

        /** A single tap on the view, confirmed once the double-tap time has passed. */
        fun tap(view: android.view.View, x: Float, y: Float) {
            // DOWN and UP share the down time t, with UP 50 ms later, which makes a short press
            // and not a hold.
            val t = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
            // 400 ms of looper time lets any pending double-tap wait run out before the next tap
            // or check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        }
    }
}
