/*
 * Converts between geodetic latitude, longitude and height and earth-centred Cartesian coordinates
 * on an ellipsoid given by its two semi-axes. The forward direction uses the closed form, and the
 * way back uses a fixed number of refinement steps. offsetBy and addToComponents instead treat the
 * two fields as a pair of numbers combined through ProjectHelper.twoSum, and they overwrite the
 * axes.
 */
package app.gnss

import app.geo2.LatLngAlt
import app.geo2.Vec3
import app.context.ProjectHelper
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class GeodeticConverter {
    /**
     * Both axes must be set and non-zero before converting. With 0 the b²/a² term is 0/0 and every
     * result is NaN.
     */
    var semiMajorAxis = 0.0
    var semiMinorAxis = 0.0

    constructor()

    constructor(a: Double, b: Double) {
        this.semiMajorAxis = a
        this.semiMinorAxis = b
    }

    /**
     * Leaves both fields at 0 like the no-argument form; offsetBy uses it for a scratch result
     * object.
     */
    constructor(@Suppress("UNUSED_PARAMETER") marker: Int)

    fun offsetBy(altitude: Double) {
        val sum = GeodeticConverter(0)
        addToComponents(sum, this.semiMajorAxis, this.semiMinorAxis, altitude)
        this.semiMajorAxis = sum.semiMajorAxis
        this.semiMinorAxis = sum.semiMinorAxis
    }

    fun geodeticToEcef(lat: Double, lon: Double, alt: Double): Vec3 {
        val latRad = lat * 3.141592653589793 / 180.0
        val lonRad = lon * 3.141592653589793 / 180.0
        val cosLatRad = cos(latRad)
        val cosLonRad = cos(lonRad)
        val sinLatRad = sin(latRad)
        val sinLonRad = sin(lonRad)
        val e2 = 1.0 - ((this.semiMinorAxis * this.semiMinorAxis) / (this.semiMajorAxis * this.semiMajorAxis))
        // N is the prime-vertical radius. At the equator N = a, so latitude 0, longitude 0 and
        // height 0 give (a, 0, 0). At the pole N = a²/b, so z comes out as b.
        val N = this.semiMajorAxis / sqrt(1.0 - e2 * sinLatRad * sinLatRad)
        val horizontal = (N + alt) * cosLatRad
        return Vec3(horizontal * cosLonRad, horizontal * sinLonRad, ((1.0 - e2) * N + alt) * sinLatRad)
    }

    fun llaToEcef(ll: LatLngAlt): Vec3 {
        return geodeticToEcef(ll.lat, ll.lng, ll.alt)
    }

    fun ecefToGeodetic(ecef: Vec3): LatLngAlt {
        val x = ecef.x
        val y = ecef.y
        val z = ecef.z
        val lon = atan2(y, x)
        val hypotXY = sqrt((x * x) + (y * y))
        var lat = atan2(hypotXY, z)
        val e2 = 1.0 - ((this.semiMinorAxis * this.semiMinorAxis) / (this.semiMajorAxis * this.semiMajorAxis))
        var alt = 0.0
        // Fixed number of refinement steps for latitude and height.
        for (i in 0..10) {
            val sinLat = sin(lat)
            val n = this.semiMajorAxis / sqrt(1.0 - e2 * sinLat * sinLat)
            lat = atan2(z / hypotXY, ((1.0 - e2) * n + alt) / (n + alt))
            // On the polar axis hypotXY is 0 and cos(lat) is 0, so the height is taken from z
            // divided by sin(lat) instead.
            alt = if (hypotXY == 0.0) (z / sin(lat)) - (1.0 - e2) * n else (hypotXY / cos(lat)) - n
        }
        // atan2 keeps the longitude within -180 to 180 degrees.
        return LatLngAlt((lat * 180.0) / 3.141592653589793, (lon * 180.0) / 3.141592653589793, alt)
    }

    companion object {
        /**
         * Compensated addition of [addend] to the pair ([newSemiMajorAxis], [newSemiMinorAxis]);
         * the resulting pair is stored in [result].
         */
        @JvmStatic
        fun addToComponents(
            result: GeodeticConverter,
            newSemiMajorAxis: Double,
            newSemiMinorAxis: Double,
            addend: Double
        ) {
            ProjectHelper.twoSum(result, addend, newSemiMinorAxis)
            val oldSemiMajor = result.semiMajorAxis
            var oldSemiMinor = result.semiMinorAxis
            ProjectHelper.twoSum(result, oldSemiMajor, newSemiMajorAxis)
            val sum = result.semiMajorAxis
            var error = result.semiMinorAxis
            // When the second sum is zero, the first error becomes the high part and the second
            // error the low part. Otherwise the sum is the high part and the first error is added
            // into the low part.
            if (sum != 0.0) {
                error += oldSemiMinor
                oldSemiMinor = sum
            }
            result.semiMajorAxis = oldSemiMinor
            result.semiMinorAxis = error
        }
    }
}
