/*
 * Drives the settings screen under Robolectric from a running MainActivity and checks that its
 * values reach the rest of the app. Each test first writes an empty Survey project, starts the
 * main activity and waits until that project is open. The drawer item then launches
 * SettingsActivity for a result, and the test builds that activity itself from the captured
 * intent. Changed preferences reach the main activity only after the test hands back the settings'
 * result intent and idles the main looper. After each test the track listeners are cleared and the
 * project is closed, so the next test starts fresh.
 */
package np.com.softwel.swmaps

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.about.AboutDialogFragment
import app.callbacks.LoadingDialogs
import app.callbacks.Prefs
import app.db.ProjectDatabase
import app.map.TrackSettingDialogFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.navigation.NavigationView
import com.google.android.material.switchmaterial.SwitchMaterial
import np.com.softwel.swmaps.MainActivityTest.Companion.idleUntil
import np.com.softwel.swmaps.MainActivityTest.Companion.start
import java.util.TimeZone
import org.junit.After
import tracking.TrackRecorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @After
    fun closeProject() {
        // Listeners added while the track recorder screen was open would otherwise stay on the
        // shared recorder into the next test.
        TrackRecorder.listeners.clear()
        MainActivityTest.closeProject()
    }

    private fun openSurvey(): MainActivity {
        // Creating and closing the database leaves a Survey project on disk for the app to open
        // when it starts.
        ProjectDatabase("Survey", false).close()
        val activity = start()
        // The project opens asynchronously, and without this wait the drawer actions would run
        // with no project open.
        idleUntil { LoadingDialogs.openProject.value?.projectName == "Survey" }
        return activity
    }

    /**
     * Calls the activity's drawer handler directly with the menu item, as a tap on that item
     * would.
     */
    private fun MainActivity.select(id: Int) =
        onNavigationItemSelected(findViewById<NavigationView>(R.id.navView)!!.menu.findItem(id))

    @Test
    fun aTrackMinimumAndTheLengthUnitSetInSettingsReachTrackingAndMeasuring() {
        val main = openSurvey()
        main.select(R.id.nav_settings)
        // Robolectric records the launch instead of starting the activity, and the recorded intent
        // is reused here to build the settings screen and later to deliver its result.
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings) as SettingsActivity.SettingsFragment

        // Minimum distance between track points, through its dialog
        val minDist = fragment.findPreference<Preference>("TRACK_MIN_DIST")!!
        minDist.performClick()
        // The click shows the dialog through a fragment transaction, which only takes effect after
        // the looper runs.
        idleUntil { settings.supportFragmentManager.fragments.any { it is TrackSettingDialogFragment } }
        val dialog = (settings.supportFragmentManager.fragments.first { it is TrackSettingDialogFragment } as TrackSettingDialogFragment).dialog as AlertDialog
        dialog.findViewById<SwitchMaterial>(R.id.swEnable)!!.isChecked = true
        dialog.findViewById<EditText>(R.id.txtValue)!!.setText("7.5")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The dialog's positive button writes the value back to the preference, whose summary then
        // shows it with a metre suffix.
        assertEquals("7.5m", minDist.summary)

        // Length unit in feet
        fragment.findPreference<ListPreference>("pref_length_unit")!!.value = settings.getString(R.string.v_feet_miles)
        settings.finish()
        // Gives the main activity the same result it would get on returning from settings, and the
        // measuring and tracking checks below depend on it.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(settings).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()

        // A length measurement is given in feet
        main.findViewById<View>(R.id.btnMeasureLength)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val measure = main.mapViewModel.measureController
        measure.addPoint(LatLng(27.7, 85.3))
        measure.addPoint(LatLng(27.7, 85.301))
        shadowOf(Looper.getMainLooper()).idle()
        // Two points 0.001 degrees of longitude apart at latitude 27.7 are about 98.6 m apart,
        // which is roughly 323 ft, so the text must be a three-digit foot value starting with 3.
        // The assertion message shows the actual text on failure.
        assertTrue(measure.resultText.value, measure.resultText.value!!.matches(Regex("Length: 3[0-9]{2}\\.[0-9]+ft")))

        // The track recorder shows the minimum distance it filters by
        main.select(R.id.nav_record_track)
        // The button exists only after the track recorder view has been inflated.
        idleUntil { main.findViewById<Button>(R.id.btnMinDistance) != null }
        assertTrue(main.findViewById<Button>(R.id.btnMinDistance)!!.text.contains("7.5m"))
    }

    @Test
    fun aChainageIntervalBelowTheMinimumIsRaisedAndStoredInTheProject() {
        val main = openSurvey()
        main.select(R.id.nav_settings)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings) as SettingsActivity.SettingsFragment
        // Setting the text goes through the preference's change handling. The value 5 is below the
        // allowed minimum, and the checks below show it was raised to 10.
        fragment.findPreference<EditTextPreference>("pref_chainage_interval")!!.text = "5"
        assertEquals(settings.getString(R.string.chainage_interval_set_to_minimum), ShadowToast.getTextOfLatestToast())
        assertEquals("10.0", Prefs.prefs.getString("pref_chainage_interval", ""))
        // The raised value is also stored in the open project's project_info table under
        // chInterval.
        LoadingDialogs.openProject.value!!.rawQuery("SELECT value FROM project_info WHERE attr='chInterval'")!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(10.0, it.getDouble(0), 0.0)
        }
        // This extra in the result intent tells the main activity that the chainage settings
        // changed.
        assertTrue(shadowOf(settings).resultIntent.getBooleanExtra("chainageSettingsUpdated", false))
    }

    @Test
    fun aboutShowsTheEvaluationDate() {
        val zone = TimeZone.getDefault()
        // Fixing the default zone to UTC while the dialog is built keeps the shown date
        // independent of the machine's zone. The finally block restores the zone even if the wait
        // fails.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val main = openSurvey()
        try {
            main.select(R.id.nav_about)
            idleUntil { main.supportFragmentManager.fragments.any { it is AboutDialogFragment } }
        } finally { TimeZone.setDefault(zone) }
        val dialog = (main.supportFragmentManager.fragments.first { it is AboutDialogFragment } as AboutDialogFragment).requireDialog()
        val expiry = dialog.findViewById<TextView>(R.id.lblExpiry)!!
        assertEquals(View.VISIBLE, expiry.visibility)
        assertTrue(expiry.text.toString(), expiry.text.contains("2026-08-01"))
    }
}
