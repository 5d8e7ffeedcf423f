/*
 * Maps latitude/longitude in degrees to easting and northing and back with truncated power series
 * on the ellipsoid it holds. project sums series in the longitude offset from the central meridian
 * onto the meridian arc, then scales, adds the false easting and, for negative northings, the
 * northing period. unproject undoes those steps in reverse order, finds the footpoint latitude and
 * sums inverse series in the easting offset. Nothing is cached, so changing the vars or the
 * ellipsoid axes affects the next call.
 */
package crs

import app.gnss.GeodeticConverter
import app.geo2.Vec2
import com.google.android.gms.maps.model.LatLng
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Transverse Mercator projection by series expansion on the given ellipsoid.
 */
class TransverseMercator(
    var ellipsoid: GeodeticConverter = GeodeticConverter(),
    var centralMeridian: Double = 0.0,
    var scale: Double = 1.0,
    var northingPeriod: Double = 0.0,
    var falseEasting: Double = 0.0,
) {

    fun project(lat: Double, lng: Double): Vec2 {
        val centralMeridianRad = centralMeridian / 180.0 * PI
        val semiMajor = ellipsoid.semiMajorAxis
        val semiMinor = ellipsoid.semiMinorAxis
        // ep2 is the second eccentricity squared, (a² − b²)/b². eta2 scales it by cos²φ, and v =
        // a²/(b·√(1 + eta2)) is the prime-vertical radius that every series term multiplies.
        val ep2 = (semiMajor.pow(2.0) - semiMinor.pow(2.0)) / semiMinor.pow(2.0)
        val latRad = lat / 180.0 * PI
        val eta2 = cos(latRad).pow(2.0) * ep2
        val v = semiMajor.pow(2.0) / (sqrt(1 + eta2) * semiMinor)
        val tanLat = tan(latRad)
        val tan2 = tanLat * tanLat
        // This is the longitude offset in radians. When it is zero, every easting term vanishes
        // and the northing is just the scaled meridian arc.
        val angle = lng / 180.0 * PI - centralMeridianRad
        val coef4 = eta2 * eta2 * 4.0 + (9 * eta2 + (5.0 - tan2))
        val tan4 = tan2 * tan2
        val tan2x58 = 58.0 * tan2
        val coef6 = 270.0 * eta2 + (61.0 - tan2x58 + tan4) - tan2 * 330.0 * eta2
        val tan6 = tan4 * tan2
        val coef8 = tan4 * 543.0 + (1385.0 - tan2 * 3111.0) - tan6

        // Easting series
        var easting = cos(latRad) * v * angle
        easting += angle.pow(3.0) * (cos(latRad).pow(3.0) * (v / 6.0) * (1.0 - tan2 + eta2))
        easting += angle.pow(5.0) * (cos(latRad).pow(5.0) * (v / 120.0) * (14.0 * eta2 + (5.0 - 18.0 * tan2 + tan4) - tan2x58 * eta2))
        easting += angle.pow(7.0) * (cos(latRad).pow(7.0) * (v / 5040.0) * (179.0 * tan4 + (61.0 - tan2 * 479.0) - tan6))

        // Meridian arc length
        val sum = semiMajor + semiMinor
        // The meridian arc from the equator is a series in n = (a − b)/(a + b) with sin 2φ to sin
        // 8φ terms; at latitude 0 every term is zero.
        val n = (semiMajor - semiMinor) / sum
        val fixedMapping = (n.pow(4.0) / 64.0 + (n.pow(2.0) / 4.0 + 1.0)) * (sum / 2.0)
        val c2 = n.pow(5.0) * -3.0 / 32.0 + (n.pow(3.0) * 9.0 / 16.0 + n * -3.0 / 2.0)
        val c4 = n.pow(4.0) * -15.0 / 32.0 + n.pow(2.0) * 15.0 / 16.0
        val c6 = n.pow(5.0) * 105.0 / 256.0 + n.pow(3.0) * -35.0 / 48.0
        val c8 = n.pow(4.0) * 315.0 / 512.0
        var northing = sin(latRad * 2.0) * c2 + latRad
        northing = sin(latRad * 4.0) * c4 + northing
        northing = sin(latRad * 6.0) * c6 + northing
        northing = (sin(latRad * 8.0) * c8 + northing) * fixedMapping

        // Northing series
        northing += angle.pow(2.0) * (cos(latRad).pow(2.0) * (tanLat / 2.0 * v))
        northing += angle.pow(4.0) * (cos(latRad).pow(4.0) * (tanLat / 24.0 * v) * coef4)
        northing += angle.pow(6.0) * (cos(latRad).pow(6.0) * (tanLat / 720.0 * v) * coef6)
        northing += angle.pow(8.0) * (cos(latRad).pow(8.0) * (tanLat / 40320.0 * v) * coef8)

        val result = doubleArrayOf(easting * scale + falseEasting, northing * scale)
        // Only negative northings get the period: with a period of 10000000, a raw −1000 becomes
        // 9999000, and with the default period of 0 nothing changes.
        if (result[1] < 0.0) result[1] += northingPeriod
        return Vec2(result[0], result[1])
    }

    fun projectLatLng(ll: LatLng): Vec2 {
        return project(ll.latitude, ll.longitude)
    }

    /**
     * A northing alone does not tell the hemisphere, so south says that the point lies in the
     * southern hemisphere, where project added the period.
     */
    fun unproject(pt: Vec2, south: Boolean = false): LatLng {
        val point = doubleArrayOf(pt.x, pt.y)
        // The false easting comes off before dividing by scale because project added it after
        // scaling.
        point[0] = point[0] - falseEasting
        // With a period of 10000000, y = 9999000 and south set give −1000.
        if (south || point[1] > northingPeriod) point[1] = point[1] - northingPeriod
        point[0] = point[0] / scale
        point[1] = point[1] / scale
        ellipsoid.run {
            val centralMeridianRad = centralMeridian / 180.0 * PI
            val sum = semiMajorAxis + semiMinorAxis
            val e1 = (semiMajorAxis - semiMinorAxis) / sum
            // mr is the same factor project multiplies the meridian arc by, so s is the northing
            // turned back into an angle for the footpoint series.
            val mr = (e1.pow(4.0) / 64 + (e1.pow(2.0) / 4 + 1)) * (sum / 2.0)
            val s = point[1] / mr

            // Footpoint latitude
            val c2 = e1.pow(5.0) * 269.0 / 512.0 + (e1.pow(3.0) * -27.0 / 32.0 + e1 * 3.0 / 2.0)
            val c4 = e1.pow(4.0) * -55.0 / 32.0 + e1.pow(2.0) * 21.0 / 16.0
            val c6 = e1.pow(5.0) * -417.0 / 128.0 + e1.pow(3.0) * 151.0 / 96.0
            val c8 = e1.pow(4.0) * 1097.0 / 512.0
            // foci0 is the footpoint latitude, the latitude whose meridian arc equals the unscaled
            // northing, reached by adding sin 2s to sin 8s terms to s.
            var foci0 = sin(s * 2.0) * c2 + s
            foci0 = sin(s * 4.0) * c4 + foci0
            foci0 = sin(s * 6.0) * c6 + foci0
            foci0 = sin(s * 8.0) * c8 + foci0

            val ep2 = (semiMajorAxis.pow(2.0) - semiMinorAxis.pow(2.0)) / semiMinorAxis.pow(2.0)
            val cosFoci = cos(foci0)
            val c = cosFoci.pow(2.0) * ep2
            val n = semiMajorAxis.pow(2.0) / (sqrt(1 + c) * semiMinorAxis)
            val tanFoci = tan(foci0)
            val t = tanFoci * tanFoci
            val t2 = t * t
            val n2 = n * n
            val n3 = n2 * n
            val n4 = n3 * n
            val n5 = n4 * n
            val n6 = n5 * n
            val n7 = n6 * n
            val c6x = c * 6.0
            var coef4 = t * 3.0 + 5.0 + c6x - t * 6.0 * c
            val cSquared = c * c
            coef4 = coef4 - cSquared * 3.0 - t * 9.0 * cSquared
            val coef5 = t * 8.0 * c + (24.0 * t2 + (28.0 * t + 5.0) + c6x)
            val coef6 = t * 162.0 * c + (-61.0 - 90.0 * t - 45.0 * t2 - 107.0 * c)
            val t3 = t2 * t
            // d is the unscaled easting offset from the central meridian. At d = 0, the latitude
            // is foci0 and the longitude is the central meridian.
            val d = point[0]

            // Latitude series
            var latRad = d * d * (tanFoci / (n2 * 2.0) * (-1.0 - c)) + foci0
            latRad += d.pow(4.0) * (tanFoci / (n4 * 24.0) * coef4)
            latRad += d.pow(6.0) * (tanFoci / (n6 * 720.0) * coef6)
            latRad += d.pow(8.0) * (tanFoci / (n7 * n * 40320.0) * (t2 * 4095.0 + (t * 3633.0 + 1385.0) + 1575 * t3))

            // Longitude series
            var lngRad = d.pow(3.0) * (1.0 / (n3 * 6.0 * cosFoci) * (-1.0 - 2 * t - c)) + (1.0 / (n * cosFoci) * d + centralMeridianRad)
            lngRad += d.pow(5.0) * (1.0 / (120.0 * n5 * cosFoci) * coef5)
            lngRad += d.pow(7.0) * (1.0 / (5040.0 * n7 * cosFoci) * (-61.0 - 662.0 * t - 1320.0 * t2 - 720.0 * t3))

            // LatLng clamps latitude to ±90 and wraps longitude into −180..180.
            return LatLng(latRad / PI * 180.0, lngRad / PI * 180.0)
        }
    }
}
