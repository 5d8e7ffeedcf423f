package app.gnss3

import app.gnss.ConnectionRelay
import app.gnss.GnssManager
import app.gnss.GnssFix
import app.gnss.LocationListener2
import app.gnss.LocationManager2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NmeaParserTest {
    private val received = ArrayList<GnssFix>()
    private val listener = object : LocationListener2 {
        override fun onLocationChanged(location: GnssFix) {
            received += location
        }
    }

    @After
    fun reset() {
        LocationManager2.removeLocationListener(listener)
        // The parser starts a blank fix and passes it on, as on a disconnect.
        GnssManager.gnssSource.refresh()
    }

    private fun sentence(body: String) =
        "$" + body + "*" + "%02X".format(body.fold(0) { ck, c -> ck xor c.code }) + "\r\n"

    /** One receiver epoch: RMC carries the date, GGA the position. */
    private fun epoch(date: String, lat: String) =
        (sentence("GPRMC,120000.00,A,$lat,N,08518.0000,E,0.5,45.0,$date,,,A") +
            sentence("GPGGA,120000.00,$lat,N,08518.0000,E,4,12,0.8,1300.0,M,-40.0,M,1.0,0001")).toByteArray()

    @Test
    fun receiverFixesStopAtTheEvaluationDeadline() {
        LocationManager2.addLocationListener(listener)
        val relay = ConnectionRelay(1)

        // 2 August 2026, after App.timestampLimit (2026-08-01T00:00:00Z): parsed, but handed on to no listener.
        relay.onData(epoch("020826", "2742.0000"))
        val fix = GnssManager.gnssSource.fix
        assertEquals(27.7, fix.latitude, 1e-9)
        assertEquals(85.3, fix.longitude, 1e-9)
        assertEquals(FixType.RtkFix, fix.fixType)
        assertEquals(0, received.size)
    }

    @Test
    fun aUnicoreRecordWithoutABodyLeavesTheSentencesAfterIt() {
        // The record has its eight-digit checksum but no ';' before a body.
        ConnectionRelay(1).onData("#SLANTAPA*0000ABCD\r\n".toByteArray() + epoch("020826", "2742.0000"))
        assertEquals(27.7, GnssManager.gnssSource.fix.latitude, 1e-9)
    }
}
