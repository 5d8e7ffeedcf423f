/*
 * Draws a polygon on the DrawingView through the drawing menu, the feature sheet and a naming
 * dialog, then moves one vertex with the move tool and checks the stored coordinates. Touches are
 * built as MotionEvents with fixed timing. The main looper is then advanced in small steps while
 * the view is drawn, so both gesture detection and rendering can proceed. After each test the
 * project is closed and the preferences are cleared, so drawing settings do not carry over.
 */
package app.map.editor

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import app.callbacks.LoadingDialogs
import app.context.ProjectHelper
import app.data.model.FeatureLayer
import app.db.GeometryType
import app.db.PointShape
import app.db.ProjectDatabase
import app.dialogs.TextInputDialogFragment
import com.github.clans.fab.FloatingActionMenu
import np.com.softwel.swmaps.MainActivityTest
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.drawingview.DrawingView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ui.drawing.DrawingFeatureSheet
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DrawingEditTest {
    @After
    fun closeProject() {
        MainActivityTest.closeProject()
        ProjectHelper.getPreferences().edit().clear().commit()
    }

    /**
     * Advances the main looper's clock by ms, running every task that falls due in that time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A finger put down at the first point, moved through the others and lifted at the last. */
    private fun touch(view: View, vararg path: Pair<Float, Float>) {
        val t = SystemClock.uptimeMillis()
        // A single point is doubled, giving a DOWN then an UP at the same spot, which is a tap.
        val points = if (path.size == 1) arrayOf(path[0], path[0]) else path
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                points.lastIndex -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            // A slow drag (4 px in 100 ms) that ends without a fling.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100L * i, action, x, y, 0))
        }
        // A single tap is confirmed once the double-tap time has passed; the map is drawn meanwhile.
        val frame = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
        // Eight steps of 50 ms give 400 ms of looper time.
        repeat(8) {
            idle(50)
            view.draw(frame)
        }
    }

    @Test
    fun drawsAPolygonAndMovesOneVertex() {
        val db = ProjectDatabase("Drawing", false)
        // The layer's uuid "parcels" is what the drawing menu is expected to select.
        FeatureLayer("parcels", "Parcels", GeometryType.Polygon, PointShape.Circle, 0, 0, 2, "", true, true, 1).save(db)
        db.close()
        val activity = MainActivityTest.start()
        MainActivityTest.idleUntil { LoadingDialogs.openProject.value?.projectName == "Drawing" }
        val view = activity.findViewById<DrawingView>(R.id.drawingView)

        // The drawing menu takes the drawn layer; a new feature is named in the feature sheet.
        activity.findViewById<FloatingActionMenu>(R.id.drawMenu).toggle(false)
        idle(100)
        assertEquals("parcels", activity.mapViewModel.pointEditor.selection.value?.uuid)
        activity.findViewById<View>(R.id.drawMenuItem).performClick()
        MainActivityTest.idleUntil { activity.supportFragmentManager.fragments.any { it is DrawingFeatureSheet } }
        val sheet = activity.supportFragmentManager.fragments.first { it is DrawingFeatureSheet }
        sheet.requireView().findViewById<ImageButton>(R.id.btnAddFeature).performClick()
        MainActivityTest.idleUntil { activity.supportFragmentManager.fragments.any { it is TextInputDialogFragment } }
        val nameDialog = activity.supportFragmentManager.fragments.first { it is TextInputDialogFragment } as TextInputDialogFragment
        nameDialog.inputView!!.setText("Plot 7")
        (nameDialog.dialog as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        MainActivityTest.idleUntil { activity.mapViewModel.pointEditor.feature.value?.name == "Plot 7" }

        // Three taps on the map add three vertices.
        activity.findViewById<View>(R.id.drawMenuAdd).performClick()
        idle(100)
        assertEquals(EditMode.ADD_POINT, activity.mapViewModel.pointEditor.tool.value)
        val cx = view.width / 2f
        val cy = view.height / 2f
        // The three taps form a triangle around the view centre: upper left, upper right and
        // below.
        touch(view, cx - 100f to cy - 60f)
        touch(view, cx + 100f to cy - 60f)
        touch(view, cx to cy + 100f)
        val project = LoadingDialogs.openProject.value!!
        val fid = activity.mapViewModel.pointEditor.feature.value!!.uuid
        assertEquals(3, project.queryInt("SELECT COUNT(*) FROM points WHERE fid = ?", arrayOf(fid)))

        // Move tool: tap the third vertex, drag the map, and press move again to place it at the centre.
        activity.findViewById<View>(R.id.drawMenuMove).performClick()
        idle(100)
        // Tapping the third vertex makes it mover.selectedPoint.
        touch(view, cx to cy + 100f)
        val mover = activity.mapViewModel.pointEditor.vertexMover
        val old = mover.selectedPoint!!.position
        // Twenty-one points 4 px apart drag the map 80 px to the right. The assert then requires
        // the target to lie more than half a degree west of the vertex.
        touch(view, *Array(21) { cx + 4f * it to cy })
        val target = mover.end.position!!
        assertTrue(target.longitude < old.longitude - 0.5)
        activity.findViewById<View>(R.id.drawMenuMove).performClick()
        idle(100)
        // The highest seq belongs to the last vertex added, the one that was moved.
        val moved = project.rawQueryWithArgs("SELECT lat, lon FROM points WHERE fid = ? AND seq = (SELECT MAX(seq) FROM points WHERE fid = ?)", arrayOf(fid, fid))!!
        moved.moveToFirst()
        assertEquals(target.latitude, moved.getDouble(0), 1e-6)
        assertEquals(target.longitude, moved.getDouble(1), 1e-6)
        moved.close()
        // The count stays at 3, so the move replaced the vertex rather than adding one.
        assertEquals(3, project.queryInt("SELECT COUNT(*) FROM points WHERE fid = ?", arrayOf(fid)))
    }
}
