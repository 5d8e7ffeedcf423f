package app.gnss.sidebar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.widget.TextView
import app.gnss.sidebar.GnssConnectionTest.Companion.closeAll
import app.gnss.sidebar.GnssConnectionTest.Companion.connect
import app.gnss.sidebar.GnssConnectionTest.Companion.nmea
import app.gnss.sidebar.GnssConnectionTest.Companion.openSidebar
import app.gnss.sidebar.GnssConnectionTest.Companion.pairedReceiver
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
        val gsv = nmea("GPGSV,1,1,02,05,00,090,40,07,60,180,35")
        feeder.write((gsv + nmea("GPGSA,A,3,05,07,,,,,,,,,,,1.50,0.90,1.20") +
            nmea("GPRMC,123519.00,A,4530.0000,N,00715.0000,E,0.0,,150324,,,A") +
            nmea("GPGGA,123519.00,4530.0000,N,00715.0000,E,4,02,0.9,100.0,M,48.0,M,1.0,0001")).toByteArray())
        val v = activity.getSidebarFragment()!!.requireView()
        MainActivityTest.idleUntil {
            v.findViewById<TextView>(R.id.lblHdop).text == activity.getString(R.string.hdop_1, "0.90")
        }
        assertEquals(activity.getString(R.string.satellites_in_view_1, 2), v.findViewById<TextView>(R.id.lblSatInView).text)
        assertEquals(activity.getString(R.string.satellites_in_use_1, 2), v.findViewById<TextView>(R.id.lblSatInUse).text)
        assertEquals(activity.getString(R.string.location_source_1, activity.getString(R.string.loc_ext_gnss)),
            v.findViewById<TextView>(R.id.lblLocationSource).text)

        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.navView).menu.findItem(R.id.nav_gps_skyplot))
        MainActivityTest.idleUntil { activity.getSidebarFragment() is SkyplotSidebarFragment && activity.getSidebarFragment()!!.isResumed }
        val sky = (activity.getSidebarFragment() as SkyplotSidebarFragment)
        feeder.write(gsv.toByteArray())
        MainActivityTest.idleUntil { sky.binding!!.skyplot.currentState.satellites.size == 2 }
        val plot = sky.binding!!.skyplot
        plot.measure(400 or 0x40000000, 400 or 0x40000000)
        plot.layout(0, 0, 400, 400)
        val canvas = LabelCanvas()
        plot.draw(canvas)
        // Azimuth 90 at the horizon sits on the east edge; azimuth 180 at elevation 60 halfway south.
        val (x5, y5) = canvas.labels.getValue("G5")
        val (x7, y7) = canvas.labels.getValue("G7")
        val labelLift = canvas.labels.getValue("G5").second - 200f
        assertEquals(200f, x7, 0.5f)
        assertEquals(y7 - labelLift - 200f, (x5 - 200f) / 2f, 0.5f)
        assertEquals(200f + labelLift, y5, 0.5f)
    }
}
