/*
 * Starts MainActivity under Robolectric and checks what it does at launch: asking for a project
 * when none exists, reopening a saved one and opening its drawer, choosing a fallback for the
 * saved background map, and moving the location listener to a recreated activity. The companion
 * helpers are shared with other suites. start clears FileProvider's cache and grants permissions
 * before it builds the activity, idleUntil pumps the main looper while background work runs, and
 * closeProject resets the open project after each test.
 */
package np.com.softwel.swmaps

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import java.time.Duration
import androidx.drawerlayout.widget.DrawerLayout
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import app.callbacks.LoadingDialogs
import app.callbacks.Prefs
import app.context.ProjectHelper
import app.db.ProjectDatabase
import app.gnss.LocationManager2
import app.map4.MapType
import dialog.OpenProjectDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun tearDown() = closeProject()

    @Test
    fun freshInstallAsksForAProject() {
        val activity = start()
        // With no project database, the open-project dialog must appear and no project is set.
        idleUntil { activity.supportFragmentManager.fragments.any { it is OpenProjectDialog } }
        assertEquals(null, LoadingDialogs.openProject.value)
    }

    @Test
    fun lastProjectOpensOnTheMapAndTheDrawerOpens() {
        // A Survey database is created and closed before launch, so the activity has an existing
        // project to open.
        ProjectDatabase("Survey", false).close()
        val activity = start()
        idleUntil { LoadingDialogs.openProject.value?.projectName == "Survey" }
        assertTrue(activity.findViewById<View>(R.id.drawingView)!!.isShown)
        val toolbar = activity.findViewById<Toolbar>(R.id.topAppBar)!!
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        // The drawer slides in on draw passes, so frames are drawn while time goes on.
        val frame = Canvas(Bitmap.createBitmap(400, 700, Bitmap.Config.ARGB_8888))
        // 20 steps of 50 ms give the drawer one second of looper time, with a draw pass after each
        // step.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            activity.window.decorView.draw(frame)
        }
        assertTrue(activity.findViewById<DrawerLayout>(R.id.drawerLayout)!!.isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun withoutPlayServicesASavedNoBackgroundStaysAndAGoogleOneBecomesOsm() {
        // commit writes synchronously, so the saved type is in place before the activity reads it.
        Prefs.prefs.edit().putString("BgMapType", MapType.NONE.code).commit()
        var activity = start()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MapType.NONE, activity.viewModel.mapType.value)

        Prefs.prefs.edit().putString("BgMapType", MapType.GOOGLE_SATELLITE.code).commit()
        activity = start()
        shadowOf(Looper.getMainLooper()).idle()
        // A Google type is not kept in this environment; the view model ends up with OSM instead,
        // while NONE above stayed as saved.
        assertEquals(MapType.OSM, activity.viewModel.mapType.value)
    }

    @Test
    fun aRecreatedActivityNoLongerHearsLocations() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*ProjectHelper.getRequiredPermissions())
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val old = controller.get()
        controller.recreate()
        // The old instance must have been taken out of the listener list and the new one added; a
        // leftover would keep receiving fixes after it is destroyed.
        assertFalse(old in LocationManager2.locationListeners)
        assertTrue(controller.get() in LocationManager2.locationListeners)
    }

    companion object {
        /** Closes the open project, so that the next test starts with none. */
        fun closeProject() {
            // The database is closed before the reference is cleared, so no open handle carries
            // over into the next test.
            LoadingDialogs.openProject.value?.close()
            LoadingDialogs.openProject.value = null
        }

        fun start(): MainActivity {
            // FileProvider keeps each authority's roots in a static map; every test has other folders.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*ProjectHelper.getRequiredPermissions())
            return Robolectric.buildActivity(MainActivity::class.java).setup().get()
        }

        /** Runs the main looper, and lets the IO dispatcher work, until the condition holds. */
        fun idleUntil(condition: () -> Boolean) {
            // 3000 rounds of idling plus a 10 ms sleep give background threads about 30 seconds
            // before the test fails.
            repeat(3000) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                Thread.sleep(10)
            }
            fail("condition not reached")
        }
    }
}
