/*
 * Records a photo end to end in a Robolectric-hosted activity. A project is opened, a camera app
 * and a GNSS position are registered, and the record-photo menu item launches the capture intent.
 * The test then acts as the camera: it writes a JPEG to the pending file name and returns
 * RESULT_OK. It checks the photo row joined to its point, the EXIF position and altitude written
 * into the file, and that a map tap on that spot opens PhotoInfoFragment for the same photo. The
 * @After step resets the shared pending name and closes the project.
 */
package app.photoinfo

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.provider.MediaStore
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import app.callbacks.LoadingDialogs
import app.db.ProjectDatabase
import app.gnss.GnssFix
import app.gnss.GnssManager
import app.gnss.LocationSource
import app.gnss3.FixType
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.navigation.NavigationView
import java.io.File
import np.com.softwel.swmaps.MainActivityTest
import np.com.softwel.swmaps.MainActivityTest.Companion.idleUntil
import np.com.softwel.swmaps.MainActivityTest.Companion.start
import np.com.softwel.swmaps.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoCaptureTest {
    @After
    fun closeProject() {
        // pendingPhotoName is static and holds the file name chosen by the capture step, so it is
        // reset to keep one test's name from reaching the next.
        LoadingDialogs.pendingPhotoName = ""
        MainActivityTest.closeProject()
    }

    @Test
    fun takenPhotoIsSavedWithItsLocationAndShownInPhotoInfo() {
        // Creating and closing the database leaves a project named Survey on disk; the wait below
        // expects the started activity to have opened it.
        ProjectDatabase("Survey", false).close()
        val activity = start()
        idleUntil { LoadingDialogs.openProject.value?.projectName == "Survey" }
        // A camera app, and a fix as the NMEA parser hands it on (dated before the evaluation limit)
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply {
            // Registering an activity that resolves ACTION_IMAGE_CAPTURE makes the package manager
            // report a camera app, so the record-photo item can launch the capture intent.
            activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Capture" }
        })
        // The position is handed straight to GnssManager; its 27.7, 85.3 and 1300 m are the
        // figures the database and EXIF asserts compare against.
        GnssManager.onFixUpdated(GnssFix(LocationSource.ExternalGnss).apply {
            latitude = 27.7; longitude = 85.3; altitude = 1300.0; timestamp = 1_700_000_000_000L
            fixType = FixType.RtkFix; latitudeError = 0.02; longitudeError = 0.02
        }, false)

        val menu = activity.findViewById<NavigationView>(R.id.navView)!!.menu
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_record_photo))
        // Robolectric starts no camera; the shadow records the intent, which is used here to check
        // its action and later to deliver the result.
        val cameraIntent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cameraIntent.action)
        val project = LoadingDialogs.openProject.value!!
        // The menu action stored the file name in pendingPhotoName; joined with the project's
        // media directory it gives the path the camera would write to.
        val photoFile = File(project.getMediaDir(), LoadingDialogs.pendingPhotoName)
        // A small 64 x 48 JPEG is written at that path before the result arrives, so the result
        // handler finds a real JPEG that the EXIF checks can read.
        photoFile.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(cameraIntent, Activity.RESULT_OK, Intent())
        // Idling the main looper runs the work posted by the result handler before the database is
        // queried.
        shadowOf(android.os.Looper.getMainLooper()).idle()

        var uuid = ""
        // The photo is matched by file name and joined to points on points.fid = photos.uuid. One
        // query therefore checks both that the row exists and that its point holds the injected
        // latitude and longitude.
        project.rawQueryWithArgs("SELECT photos.uuid, points.lat, points.lon FROM photos JOIN points ON points.fid = photos.uuid WHERE photo_path=?", arrayOf(photoFile.name))!!.use {
            assertTrue(it.moveToFirst())
            uuid = it.getString(0)
            assertEquals(27.7, it.getDouble(1), 1e-9)
            assertEquals(85.3, it.getDouble(2), 1e-9)
        }
        // latLong is null when the file has no GPS tags, so the !! fails the test if no position
        // was written. The 1e-6 tolerance allows for EXIF storing degrees as rationals.
        val exif = ExifInterface(photoFile.absolutePath).latLong!!
        assertEquals(27.7, exif[0], 1e-6)
        assertEquals(85.3, exif[1], 1e-6)
        assertEquals(1300.0, ExifInterface(photoFile.absolutePath).getAltitude(0.0), 1e-3)

        // A tap on the photo opens its info
        activity.mapViewModel.handleTap(LatLng(27.7, 85.3))
        // The tap is handled asynchronously, so the test waits until the sidebar holds a
        // PhotoInfoFragment.
        idleUntil { activity.getSidebarFragment() is PhotoInfoFragment }
        val info = activity.getSidebarFragment() as PhotoInfoFragment
        // Comparing with the uuid from the query ties the opened info to this photo and not to
        // some other record.
        assertEquals(uuid, info.photo!!.uuid)
        assertTrue(activity.findViewById<TextView>(R.id.lblLatitude)!!.text.isNotBlank())
    }
}
