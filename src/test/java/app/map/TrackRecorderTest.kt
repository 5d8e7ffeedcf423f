/*
 * Drives TrackRecorder through the main activity. Each test opens a project, sets the track
 * preferences and starts recording from the sidebar. Robolectric does not run the started service,
 * so the test builds it from the captured intent and drives its lifecycle. Fixes are then pushed
 * through GnssManager.onFixUpdated, and the test checks which points are kept and written to the
 * project's points table. TrackRecorder state is global, so cleanUp stops any recording left
 * running, clears its listeners and closes the project.
 */
package app.map

import android.view.View
import app.callbacks.LoadingDialogs
import app.context.ProjectHelper
import app.db.ProjectDatabase
import app.gnss.GnssFix
import app.gnss.GnssManager
import app.gnss.LocationSource
import app.gnss3.FixType
import app.util.putDouble
import com.google.android.material.navigation.NavigationView
import np.com.softwel.swmaps.MainActivityTest
import np.com.softwel.swmaps.MainActivityTest.Companion.idleUntil
import np.com.softwel.swmaps.MainActivityTest.Companion.start
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.tracks.TrackRecorderService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.robolectric.shadows.ShadowToast
import com.google.android.gms.maps.model.LatLng
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tracking.TrackRecorder

@RunWith(RobolectricTestRunner::class)
class TrackRecorderTest {
    @After
    fun cleanUp() {
        if (TrackRecorder.recording) TrackRecorder.stopRecording()
        TrackRecorder.listeners.clear()
        MainActivityTest.closeProject()
    }

    /** A fix as the NMEA parser hands it on, dated before the evaluation limit. */
    private fun fix(lat: Double, lon: Double, time: Long) = GnssFix(LocationSource.ExternalGnss).apply {
        // Errors of 2 m pass when no accuracy limit is set but fail the second test's 1 m limit.
        latitude = lat; longitude = lon; timestamp = time
        fixType = FixType.Single; latitudeError = 2.0; longitudeError = 2.0
    }

    @Test
    fun recordsATrackKeepingPointsApartByTheMinimumDistance() {
        // Creating and closing the database leaves a project named Survey, which start() is then
        // waited on to open.
        ProjectDatabase("Survey", false).close()
        // With TRACK_MIN_TIME at 0, the one-second spacing never filters a fix, so distance is the
        // only test.
        ProjectHelper.getPreferences().edit().putDouble("TRACK_MIN_DIST", 5.0).putDouble("TRACK_MIN_TIME", 0.0).apply()
        val activity = start()
        idleUntil { LoadingDialogs.openProject.value?.projectName == "Survey" }
        val menu = activity.findViewById<NavigationView>(R.id.navView)!!.menu
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_record_track))
        idleUntil { activity.getSidebarFragment() is TrackRecorderSidebarFragment }

        activity.findViewById<View>(R.id.btnRecord)!!.performClick()
        val started = shadowOf(activity).nextStartedService
        assertEquals(TrackRecorderService::class.java.name, started.component!!.className)
        // The intent captured from the activity is turned into the service by hand and given one
        // start command.
        val service = Robolectric.buildService(TrackRecorderService::class.java, started).create().startCommand(0, 1)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)

        val t0 = 1_700_000_000_000L
        GnssManager.onFixUpdated(fix(27.700000, 85.300000, t0), false)
        // 0.00002 degrees of latitude is about 2.2 m at roughly 111 km per degree, under the 5 m
        // minimum.
        GnssManager.onFixUpdated(fix(27.700020, 85.300000, t0 + 1000), false) // about 2 m: dropped
        GnssManager.onFixUpdated(fix(27.700100, 85.300000, t0 + 2000), false) // about 11 m: kept
        // Another 0.0001 degrees is about 11 m from the last kept point, so three points are kept
        // in all.
        GnssManager.onFixUpdated(fix(27.700200, 85.300000, t0 + 3000), false)
        assertEquals(3, TrackRecorder.points.size)
        val trackId = TrackRecorder.currentTrack!!.uuid

        activity.findViewById<View>(R.id.btnRecord)!!.performClick()
        // Stopping the recording must stop the service; the test then destroys it by hand.
        assertEquals(TrackRecorderService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
        service.destroy()

        val db = LoadingDialogs.openProject.value!!
        val lats = ArrayList<Double>()
        db.rawQueryWithArgs("SELECT lat FROM points WHERE fid=? ORDER BY seq", arrayOf(trackId))!!.use {
            while (it.moveToNext()) lats.add(it.getDouble(0))
        }
        // Ordered by seq, so this checks both the kept points and their order.
        assertEquals(listOf(27.7, 27.7001, 27.7002), lats)
        assertEquals(false, TrackRecorder.recording)

        // A tap on the recorded track opens its info
        activity.mapViewModel.handleTap(LatLng(27.7001, 85.3))
        idleUntil { activity.getSidebarFragment() is TrackInfoFragment }
    }

    @Test
    fun aTrackWithLessThanTwoPointsWithinTheRequiredAccuracyIsCancelled() {
        ProjectDatabase("Survey", false).close()
        // With a 1 m accuracy limit, only a fix with 0.5 m errors passes.
        ProjectHelper.getPreferences().edit().putDouble("TRACK_MIN_ACCURACY", 1.0).putDouble("TRACK_MIN_TIME", 0.0).apply()
        val activity = start()
        idleUntil { LoadingDialogs.openProject.value?.projectName == "Survey" }
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.navView)!!.menu.findItem(R.id.nav_record_track))
        idleUntil { activity.getSidebarFragment() is TrackRecorderSidebarFragment }
        activity.findViewById<View>(R.id.btnRecord)!!.performClick()
        val service = Robolectric.buildService(TrackRecorderService::class.java, shadowOf(activity).nextStartedService).create().startCommand(0, 1)

        val t0 = 1_700_000_000_000L
        GnssManager.onFixUpdated(fix(27.700000, 85.300000, t0).apply { latitudeError = 0.5; longitudeError = 0.5 }, false)
        GnssManager.onFixUpdated(fix(27.700100, 85.300000, t0 + 1000), false) // 2 m accuracy: dropped
        // Only the first fix passed, so fewer than two points remain and stopping cancels the
        // track.
        val trackId = TrackRecorder.currentTrack!!.uuid
        activity.findViewById<View>(R.id.btnRecord)!!.performClick()
        service.destroy()

        assertEquals(activity.getString(R.string.track_recording_cancelled), ShadowToast.getTextOfLatestToast())
        LoadingDialogs.openProject.value!!.rawQueryWithArgs("SELECT COUNT(*) FROM points WHERE fid=?", arrayOf(trackId))!!.use {
            it.moveToFirst()
            // Cancelling leaves no points stored for the track.
            assertEquals(0, it.getInt(0))
        }
    }
}
