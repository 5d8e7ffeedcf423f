/*
 * Checks GeodesicUtils distance, path length and polygon area on a square of one degree at the
 * equator, and that computeAreaInfo agrees with them.
 */
package geodesy

import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Test

class GeodesicUtilsTest {
    private val square = listOf(LatLng(0.0, 0.0), LatLng(0.0, 1.0), LatLng(1.0, 1.0), LatLng(1.0, 0.0))

    @Test
    fun distanceAndPathLengthOnTheEllipsoid() {
        // one degree of longitude on the equator is a * pi / 180
        assertEquals(111319.491, GeodesicUtils.distance(LatLng(0.0, 0.0), LatLng(0.0, 1.0)), 0.01)
        // A single point has no segments, so its length is exactly zero.
        assertEquals(0.0, GeodesicUtils.pathLength(arrayListOf(LatLng(0.0, 0.0))), 0.0)
        // For the first three corners, pathLength must equal the sum of the two segment distances;
        // an open path is not closed back to its start.
        assertEquals(
            GeodesicUtils.distance(square[0], square[1]) + GeodesicUtils.distance(square[1], square[2]),
            GeodesicUtils.pathLength(ArrayList(square.take(3))), 1e-6
        )
    }

    @Test
    fun areaClosesTheRingWhicheverWayItTurns() {
        val area = GeodesicUtils.area(square)
        assertEquals(1.2308e10, area, 1e7)
        // Reversing the ring gives the same area, so the winding direction does not change the
        // sign.
        assertEquals(area, GeodesicUtils.area(square.reversed()), 1.0)
        val info = GeodesicUtils.computeAreaInfo(square)
        assertEquals(area, info.area, 1.0)
        // The perimeter equals the open path with the first corner appended, so computeAreaInfo
        // closes the ring itself.
        assertEquals(GeodesicUtils.pathLength(ArrayList(square + square[0])), info.perimeter, 1e-6)
    }
}
