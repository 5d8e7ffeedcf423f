/*
 * Exercises the point info sidebar and the feature list against projects written straight into the
 * database before the activity starts. The first test taps a point on the DrawingView and edits
 * text, numeric, options and checklist fields in the attribute form. It saves, reads each value
 * back through GeoUtils.loadAttributeValue, and captures a photo into the photo field. Closing the
 * sidebar must leave no AttributeListFragment. The second test opens a feature from the list, then
 * deletes the whole layer through a confirmation dialog. The @After step closes the project and
 * clears shared preferences.
 */
package app.quadevan

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import app.callbacks.LoadingDialogs
import app.context.ProjectHelper
import app.data.model.AttributeField
import app.data.model.AttributeValue
import app.data.model.Feature
import app.data.model.FeatureLayer
import app.data.model.TrackPoint
import app.db.AttributeType
import app.db.GeometryType
import app.db.PointShape
import app.db.ProjectDatabase
import app.geo.GeoUtils
import com.google.android.gms.maps.model.LatLng
import np.com.softwel.swmaps.MainActivityTest
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.drawingview.DrawingView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FeatureInfoTest {
    @After
    fun closeProject() {
        MainActivityTest.closeProject()
        // commit writes synchronously, so the preferences are already empty when the next test
        // starts.
        ProjectHelper.getPreferences().edit().clear().commit()
    }

    /**
     * Walks the tree depth first in layout order and collects every shown view of the given type.
     * Children of a hidden group are still visited but never added, because isShown also requires
     * every ancestor to be visible. That order fixes the indexes used later: edits[0] is the first
     * shown EditText in the form.
     */
    private fun <T : View> all(v: View, type: Class<T>, out: ArrayList<T> = ArrayList()): ArrayList<T> {
        if (type.isInstance(v) && v.isShown) out.add(type.cast(v)!!)
        if (v is ViewGroup) for (i in 0 until v.childCount) all(v.getChildAt(i), type, out)
        return out
    }

    /**
     * Reads one stored attribute of feature tree-1 from the given database; the safe call yields
     * null when loadAttributeValue returns null.
     */
    private fun value(db: ProjectDatabase, field: String) =
        GeoUtils.loadAttributeValue(db, "tree-1", field)?.value

    @Test
    fun tapAFeatureAndEditItsAttributes() {
        val db = ProjectDatabase("Trees", false)
        // The layer id trees is what the attribute fields, the feature and the later findLayer
        // wait all refer to.
        FeatureLayer("trees", "Trees", GeometryType.Point, PointShape.Circle, 0, 0, 2, "", true, false, 1).save(db)
        // The final argument orders the fields: species 0, height 1 and so on. That order is why
        // edits[0] is Species and edits[1] is Height in the form.
        AttributeField("species", "trees", "Species", AttributeType.Text, null, 0).save(db)
        AttributeField("height", "trees", "Height", AttributeType.Numeric, null, 1).save(db)
        // Options and checklist choices are one string separated by ||. A saved checklist value is
        // joined the same way, as the tag||fence assert shows.
        AttributeField("health", "trees", "Health", AttributeType.Options, "good||poor", 2).save(db)
        AttributeField("marks", "trees", "Marks", AttributeType.Checklist, "tag||paint||fence", 3).save(db)
        AttributeField("photo", "trees", "Photo", AttributeType.Photo, null, 4).save(db)
        Feature(-1L, "tree-1", "trees", "", "old").toContentValues(db, false)
        // Point pt-1 belongs to tree-1 and lies at 28.2, 84.0, the spot the tap below converts to
        // screen coordinates.
        TrackPoint("pt-1", "tree-1", 0, 28.2, 84.0, 900.0, 0.0, 1767225600000L, 1767225600000L, 0.0, 4,
            0.0, 0.0, 0.0, 0.0, "", "").save(db)
        // Species starts as Sal, which the form must show before editing. Marks starts with tag
        // checked, so clicking fence should store tag||fence.
        AttributeValue("tree-1", "species", AttributeType.Text, "Sal").save(db)
        AttributeValue("tree-1", "marks", AttributeType.Checklist, "tag").save(db)
        // The database is closed before start(), leaving the activity to open the project itself.
        db.close()
        val activity = MainActivityTest.start()
        MainActivityTest.idleUntil { LoadingDialogs.openProject.value?.projectName == "Trees" }

        // A tap on the point on the map opens its info with the attribute form.
        val map = activity.findViewById<DrawingView>(R.id.drawingView)
        // The tap can only hit the point once its layer is in the map's layer manager; the extra
        // second of looper time lets work posted after loading run.
        MainActivityTest.idleUntil { activity.mapViewModel.layerManager.layers.findLayer("trees") != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // latLngToMercator and then toViewPoint turn the point's position into pixel coordinates
        // of the view, so the touch lands on the feature.
        val at = map.toViewPoint(GeoUtils.latLngToMercator(LatLng(28.2, 84.0)))
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same spot 50 ms apart make a tap. The 400 ms of idle time
        // afterwards lets delayed click handling queued on the main looper run.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x.toFloat(), at.y.toFloat(), 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x.toFloat(), at.y.toFloat(), 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // The form is a nested fragment whose view appears after the sidebar's, so the wait is on
        // that view.
        MainActivityTest.idleUntil { (activity.getSidebarFragment() as? PointInfoFragment)?.attributesFragment?.view != null }
        val info = activity.getSidebarFragment() as PointInfoFragment
        val form = info.attributesFragment!!.requireView()
        val edits = all(form, EditText::class.java)
        assertEquals("Sal", edits[0].text.toString())

        edits[0].setText("Chilaune")
        edits[1].setText("12.5")
        // Index 1 of good||poor is poor, which the health assert expects.
        all(form, Spinner::class.java)[0].setSelection(1)
        // Each checklist row has a txtName label beside its box in the same parent; matching the
        // label finds the fence box whatever its position.
        all(form, CheckBox::class.java).first { (it.parent as View).findViewById<TextView>(R.id.txtName).text == "fence" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The values are asserted only after the save button. Idling before and after lets the
        // form's listeners and the save both run.
        info.requireView().findViewById<ImageButton>(R.id.btnSaveAttributes).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val project = LoadingDialogs.openProject.value!!
        assertEquals("Chilaune", value(project, "species"))
        assertEquals("12.5", value(project, "height"))
        assertEquals("poor", value(project, "health"))
        assertEquals("tag||fence", value(project, "marks"))

        // Photo: the camera app writes the file, and its result puts the file name in the field.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        // After saving, the form view is waited for and looked up again rather than reusing the
        // one read before.
        MainActivityTest.idleUntil { info.attributesFragment?.view != null }
        // single() also asserts that the photo field's button is the only shown ImageButton in the
        // form.
        val photoButton = all(info.attributesFragment!!.requireView(), ImageButton::class.java).single()
        photoButton.performClick()
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // mapViewModel.payload.store holds the File the capture is aimed at. A 16 x 16 JPEG is
        // written there, as a camera app would do.
        val photo = activity.mapViewModel.payload.store as File
        photo.outputStream().use { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        shadowOf(Looper.getMainLooper()).idle()
        // The field stores only the file name, not the full path.
        assertEquals(photo.name, value(project, "photo"))

        // Closing the sidebar leaves no attribute form behind in the activity.
        info.requireView().findViewById<ImageButton>(R.id.btnClose).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After close, the sidebar is empty and no AttributeListFragment remains attached in the
        // activity's fragment manager.
        assertEquals(null, activity.getSidebarFragment())
        assertEquals(listOf<Any>(), activity.supportFragmentManager.fragments.filterIsInstance<AttributeListFragment>())
    }

    @Test
    fun featureListOpensAFeatureAndDeletesAllOfTheLayer() {
        val db = ProjectDatabase("Poles", false)
        FeatureLayer("poles", "Poles", GeometryType.Point, PointShape.Circle, 0, 0, 2, "", true, false, 1).save(db)
        // pole-1 and pole-2 each get one point, at latitudes 28.01 and 28.02. The assert below
        // expects list row 1 to open pp-2.
        for (i in 1..2) {
            Feature(-1L, "pole-$i", "poles", "", "").toContentValues(db, false)
            // The Double divisor in i / 100.0 makes the latitude step by 0.01; integer division
            // would give 0.
            TrackPoint("pp-$i", "pole-$i", 0, 28.0 + i / 100.0, 84.0, 900.0).save(db)
        }
        db.close()
        val activity = MainActivityTest.start()
        MainActivityTest.idleUntil { LoadingDialogs.openProject.value?.projectName == "Poles" }
        val menu = activity.findViewById<com.google.android.material.navigation.NavigationView>(R.id.navView).menu
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_feature_list))
        MainActivityTest.idleUntil { (activity.getSidebarFragment() as? FeatureListSidebarFragment)?.view != null }
        val list = activity.findViewById<android.widget.ListView>(R.id.lstFeatures)
        // The adapter fills asynchronously, so the test waits for both features before building
        // rows.
        MainActivityTest.idleUntil { list.adapter.count == 2 }

        // A row's button opens the feature's info.
        list.adapter.getView(1, null, list).findViewById<ImageButton>(R.id.btnEdit).performClick()
        MainActivityTest.idleUntil { activity.getSidebarFragment() is PointInfoFragment }
        assertEquals("pp-2", (activity.getSidebarFragment() as PointInfoFragment).pointUuid)

        // Back in the list, delete all asks first, then empties the layer.
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_feature_list))
        MainActivityTest.idleUntil { (activity.getSidebarFragment() as? FeatureListSidebarFragment)?.view != null }
        activity.findViewById<android.widget.Button>(R.id.btnDeleteAll).performClick()
        // Delete all only shows a ConfirmDialogFragment; nothing is expected to be deleted until
        // its positive button is pressed.
        MainActivityTest.idleUntil { activity.supportFragmentManager.fragments.any { it is app.dialogs.ConfirmDialogFragment } }
        val confirm = activity.supportFragmentManager.fragments.first { it is app.dialogs.ConfirmDialogFragment } as app.dialogs.ConfirmDialogFragment
        (confirm.dialog as androidx.appcompat.app.AlertDialog).getButton(android.app.Dialog.BUTTON_POSITIVE).performClick()
        val project = LoadingDialogs.openProject.value!!
        // Deletion completes after the click returns, so both the feature count and the list
        // adapter are polled until they reach zero.
        MainActivityTest.idleUntil { project.queryInt("SELECT COUNT(*) FROM features WHERE layer_id = 'poles'") == 0 }
        MainActivityTest.idleUntil { activity.findViewById<android.widget.ListView>(R.id.lstFeatures).adapter.count == 0 }
        // The project had no other points, so counting the whole table shows that the deleted
        // features' points went with them.
        assertEquals(0, project.queryInt("SELECT COUNT(*) FROM points"))
    }
}
