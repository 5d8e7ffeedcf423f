/*
 * Computes geodesic areas, perimeters and distances on the WGS84 ellipsoid for lists of map
 * coordinates. Polygon points are fed to a WindingTracker, and point-to-point lengths use
 * GeographicLib's inverse solution.
 */
package geodesy

import com.google.android.gms.maps.model.LatLng
import geometry.WindingTracker
import net.sf.geographiclib.Geodesic
import net.sf.geographiclib.GeodesicMask
import net.sf.geographiclib.PolygonResult

object GeodesicUtils {

    fun area(path: List<LatLng>): Double {
        val window = ArrayList<LatLng>(path)

        if (path.last().latitude != path.first().latitude ||
            path.last().longitude != path.first().longitude
        ) {
            window.add(path.first())
        }
        // The sign of the computed area is dropped, so the result is never negative.
        return Math.abs(WindingTracker(Geodesic.WGS84)
            .let { wnt ->
                for (pt in path) {
                    wnt.addPoint(pt.latitude, pt.longitude)
                }
                wnt.computeResult()
            }.area)
    }

    fun computeAreaInfo(path: List<LatLng>): PolygonResult {

        val window = ArrayList<LatLng>(path)

        // The first point is appended only if the ring is not already closed; an empty path throws
        // on last().
        if (path.last().latitude != path.first().latitude ||
            path.last().longitude != path.first().longitude
        ) {
            window.add(path.first())
        }
        val result = WindingTracker(Geodesic.WGS84)
            .let { wnt ->
                for (pt in window) {
                    wnt.addPoint(pt.latitude, pt.longitude)
                }
                wnt.computeResult()
            }


        // Only the area is made non-negative. The perimeter is passed on unchanged.
        return PolygonResult(result.num, result.perimeter, Math.abs(result.area))
    }

    fun distance(p1: LatLng, p2: LatLng): Double {
        // s12 is the geodesic distance in metres between the two points.
        return Geodesic.WGS84.Inverse(
            p1.latitude, p1.longitude, p2.latitude, p2.longitude, GeodesicMask.STANDARD
        ).s12
    }

    fun pathLength(path: List<LatLng>): Double {
        var out = 0.0
        // For a path of one point, or none, the range is empty and the length is 0.0; three points
        // give two segments.
        for (i in 0..path.size - 2) {
            out += Geodesic.WGS84.Inverse(
                path.get(i).latitude,
                path.get(i).longitude,
                path.get(i + 1).latitude,
                path.get(i + 1).longitude,
                GeodesicMask.STANDARD
            ).s12
        }
        return out
    }
}
