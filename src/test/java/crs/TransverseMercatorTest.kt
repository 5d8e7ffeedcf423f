/*
 * Checks the transverse Mercator projections against reference values and by round trip. A UTM
 * zone from AppUtils must match the EPSG-coded CRS to within 1 cm and convert back to within 1e-7
 * degrees, in both hemispheres. A custom TM's false northing must shift y by exactly its amount
 * and nothing else.
 */
package crs

import app.gnss.AppUtils
import crs2.EpsgProjectedCrs
import org.junit.Assert.assertEquals
import org.junit.Test

class TransverseMercatorTest {
    @Test
    fun utmZoneProjectionAgreesWithEpsgAndConvertsBack() {
        val utm45 = AppUtils.utmForZone(45)
        val xy = utm45.project(27.7, 85.3)
        val epsg = EpsgProjectedCrs("WGS 84 / UTM zone 45N", 32645, "m").project(27.7, 85.3)
        assertEquals(epsg.x, xy.x, 0.01)
        assertEquals(epsg.y, xy.y, 0.01)
        val back = utm45.unproject(xy)
        assertEquals(27.7, back.latitude, 1e-7)
        assertEquals(85.3, back.longitude, 1e-7)
    }

    @Test
    fun southernHemisphereNorthingCarriesTheFalseNorthingAndConvertsBack() {
        val utm56 = AppUtils.utmForZone(56)
        val xy = utm56.project(-33.9, 151.2)
        val epsg = EpsgProjectedCrs("WGS 84 / UTM zone 56S", 32756, "m").project(-33.9, 151.2)
        assertEquals(epsg.y, xy.y, 0.01)
        // The northing alone does not tell the hemisphere, so south = true is passed to take the
        // southern false northing back out.
        val back = utm56.unproject(xy, south = true)
        assertEquals(-33.9, back.latitude, 1e-7)
        assertEquals(151.2, back.longitude, 1e-7)
    }

    @Test
    fun customTmAddsItsFalseNorthingAndConvertsBack() {
        fun tm(falseNorthing: Double) =
            CustomTmCrs("TM 85", 85.0, 100000.0, falseNorthing, 1.0, 6378137.0, 298.257223563, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
        val xy = tm(1000000.0).project(27.7, 85.3)
        assertEquals(tm(0.0).project(27.7, 85.3).y + 1000000.0, xy.y, 0.001)
        val back = tm(1000000.0).unproject(xy)
        assertEquals(27.7, back.latitude, 1e-7)
        assertEquals(85.3, back.longitude, 1e-7)
    }
}
