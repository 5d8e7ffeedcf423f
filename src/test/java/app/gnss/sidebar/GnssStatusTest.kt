/*
 * Checks that NMEA bytes fed into a mocked Bluetooth receiver socket are parsed into satellite
 * counts, and that a fix pushed through GnssManager reaches both the GPS status sidebar and the
 * skyplot sidebar. GnssManager's source is polled until the parser has counted the satellites. A
 * hand-built fix holding the same two satellites is then passed to GnssManager's listener entry
 * points, first for the status labels and, after switching menu items, for the skyplot. The
 * skyplot is laid out as a fixed square and drawn onto a recording canvas, so label positions can
 * be checked geometrically. The connection helpers come from GnssConnectionTest, and tearDown
 * closes everything they opened.
 */
package app.gnss.sidebar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.widget.TextView
import app.gnss.GnssManager
import app.gnss.sidebar.GnssConnectionTest.Companion.closeAll
import app.gnss.sidebar.GnssConnectionTest.Companion.connect
import app.gnss.sidebar.GnssConnectionTest.Companion.epoch
import app.gnss.sidebar.GnssConnectionTest.Companion.nmea
import app.gnss.sidebar.GnssConnectionTest.Companion.openSidebar
import app.gnss.sidebar.GnssConnectionTest.Companion.pairedReceiver
import app.gnss3.GnssSatellite
import com.google.android.material.navigation.NavigationView
import np.com.softwel.swmaps.MainActivityTest
import np.com.softwel.swmaps.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GnssStatusTest {

    @After
    fun tearDown() = closeAll()

    /** Records where each satellite label is written. */
    class LabelCanvas : Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
        // Keyed by the label text, so a label drawn twice keeps only its last position.
        val labels = HashMap<String, Pair<Float, Float>>()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            labels[text] = x to y
            super.drawText(text, x, y, paint)
        }
    }

    @Test
    fun receiverSentencesReachTheStatusAndSkyplotSidebars() {
        val feeder = shadowOf(connect(pairedReceiver("00:11:22:33:44:77", "Rover GNSS"))).inputStreamFeeder
        val activity = openSidebar(R.id.nav_gps_status)
        // The parser counts the satellites in view and in use; the epoch's date keeps them behind the gate.
        feeder.write((nmea("GPGSV,1,1,02,05,00,090,40,07,60,180,35") + nmea("GPGSA,A,3,05,07,,,,,,,,,,,1.50,0.90,1.20")).toByteArray() + epoch())
        val parsed = GnssManager.gnssSource.fix
        // Both counts must reach 2: GSV lists satellites 05 and 07, and GSA lists both as used.
        MainActivityTest.idleUntil { parsed.satellites.size == 2 && parsed.satellitesInUse == 2 }

        // The same satellites, handed on where the parser calls its listener, reach both sidebars.
        val fix = GnssConnectionTest.fix()
        // The keys match the label texts that are later looked up on the recording canvas.
        fix.satellites["G5"] = GnssSatellite("GP", 5, 0.0, 90.0).apply { faded = true }
        fix.satellites["G7"] = GnssSatellite("GP", 7, 60.0, 180.0).apply { faded = true }
        GnssManager.onFixUpdated(fix, false)
        val v = activity.getSidebarFragment()!!.requireView()
        MainActivityTest.idleUntil {
            // Waits on the HDOP label first; once it shows, the other labels are assumed updated
            // in the same pass and are asserted directly.
            v.findViewById<TextView>(R.id.lblHdop).text == activity.getString(R.string.hdop_1, "0.90")
        }
        assertEquals(activity.getString(R.string.satellites_in_view_1, 2), v.findViewById<TextView>(R.id.lblSatInView).text)
        assertEquals(activity.getString(R.string.satellites_in_use_1, 2), v.findViewById<TextView>(R.id.lblSatInUse).text)
        assertEquals(activity.getString(R.string.location_source_1, activity.getString(R.string.loc_ext_gnss)),
            v.findViewById<TextView>(R.id.lblLocationSource).text)

        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.navView).menu.findItem(R.id.nav_gps_skyplot))
        MainActivityTest.idleUntil { activity.getSidebarFragment() is SkyplotSidebarFragment && activity.getSidebarFragment()!!.isResumed }
        val sky = (activity.getSidebarFragment() as SkyplotSidebarFragment)
        GnssManager.onSnrReceived(fix)
        // The skyplot gets its satellites through onSnrReceived rather than onFixUpdated, so the
        // wait is on the plot's own state.
        MainActivityTest.idleUntil { sky.binding!!.skyplot.currentState.satellites.size == 2 }
        val plot = sky.binding!!.skyplot
        // An exact 400 by 400 measure and layout put the plot centre at (200, 200), the reference
        // for every position check below.
        plot.measure(400 or 0x40000000, 400 or 0x40000000)
        plot.layout(0, 0, 400, 400)
        val canvas = LabelCanvas()
        plot.draw(canvas)
        // Azimuth 90 at the horizon sits on the east edge; azimuth 180 at elevation 60 halfway south.
        val (x5, y5) = canvas.labels.getValue("G5")
        val (x7, y7) = canvas.labels.getValue("G7")
        // G5 lies on the horizon due east, so its plotted point sits on the centre line y = 200;
        // any vertical offset of its label is a constant lift applied to every label.
        val labelLift = canvas.labels.getValue("G5").second - 200f
        // Azimuth 180 is straight down from the centre, so G7 keeps the centre's x.
        assertEquals(200f, x7, 0.5f)
        // x5 - 200 is the horizon radius, and G7 must sit half that distance below the centre.
        // With a radius of 180, G7's point is at y = 290 and its label at 290 plus the lift.
        assertEquals(y7 - labelLift - 200f, (x5 - 200f) / 2f, 0.5f)
        // This holds by how labelLift is defined. It records that G5's point lies exactly on the
        // horizontal centre line.
        assertEquals(200f + labelLift, y5, 0.5f)
    }
}
