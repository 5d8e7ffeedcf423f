/*
 * Turns raw measurements (meters, square meters, m/s, decimal degrees, epoch milliseconds) into
 * display strings in the unit the user picked. Each formatter reads a unit preference from Prefs
 * or from the shared preferences, then matches it by string equality against a resource string
 * fetched through appContextRef. Any value that matches nothing falls to an else branch in meters,
 * m/s or decimal degrees. The coordinate-pair helpers build on formatCoordinate and add projected
 * X/Y or UTM values. appContextRef must hold a live Context before any call that reaches
 * getResourceString.
 */
package app.callbacks

import android.content.Context
import android.content.SharedPreferences
import crs.TransverseMercator
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import np.com.softwel.swmaps.R

/**
 * Formats coordinates, distances, areas, speeds and times for display
 * according to the user's unit preferences.
 */
object UnitFormatter {

    /**
     * All of these patterns are built with the default locale's symbols, so the decimal separator
     * may be a comma. Each "0" in a pattern forces a digit, so "00" renders 5 as "05" and "0.000"
     * renders 2.5 as "2.500".
     */
    val integerFormat = DecimalFormat("0")
    val twoDigitFormat = DecimalFormat("00")
    private val threeDigitFormat = DecimalFormat("000")
    val oneDecimalFormat = DecimalFormat("0.0")
    val twoDecimalFormat = DecimalFormat("0.00")
    val threeDecimalFormat = DecimalFormat("0.000")
    /**
     * Pads the integer part to three digits: 45.5 becomes "045.500", which keeps the meter part of
     * the kilometer+meter form a fixed width.
     */
    val paddedThreeDecimalFormat = DecimalFormat("000.000")
    private val fourDecimalFormat = DecimalFormat("0.0000")
    val sixDecimalFormat = DecimalFormat("0.000000")
    val eightDecimalFormat = DecimalFormat("0.00000000")
    val nineDecimalFormat = DecimalFormat("0.000000000")

    /**
     * A weak reference lets this object avoid keeping the Context alive. It starts empty and must
     * be assigned before any unit lookup.
     */
    var appContextRef: WeakReference<Context?> = WeakReference(null)

    /**
     * Format GNSS elevation.
     */
    fun formatAltitude(elevationMeters: Double): String {
        // The stored unit text is matched against the localized meters and feet strings, so both
        // resource lookups run on every call.
        val elevationUnit = Prefs.getElevationUnit()
        val meters = getResourceString(R.string.v_meters)
        val feet = getResourceString(R.string.v_feet)

        return when (elevationUnit) {
            meters -> "${threeDecimalFormat.format(elevationMeters)}m"
            feet -> {
                // 0.3048 m is one international foot, so 100 m shows as "328.084ft".
                val feetVal = elevationMeters / 0.3048
                "${threeDecimalFormat.format(feetVal)}ft"
            }
            else -> "${threeDecimalFormat.format(elevationMeters)}m"
        }
    }

    /**
     * Format elevation with one decimal.
     * Shows elevation in user's preferred unit (m or ft).
     */
    fun formatMeters(elevationMeters: Double): String {
        // Same unit choice as formatAltitude, but with one decimal, so 1234.56 m shows as
        // "1234.6m".
        val elevationUnit = Prefs.getElevationUnit()
        val meters = getResourceString(R.string.v_meters)
        val feet = getResourceString(R.string.v_feet)

        return when (elevationUnit) {
            meters -> "${oneDecimalFormat.format(elevationMeters)}m"
            feet -> {
                val feetVal = elevationMeters / 0.3048
                "${oneDecimalFormat.format(feetVal)}ft"
            }
            else -> "${oneDecimalFormat.format(elevationMeters)}m"
        }
    }

    /**
     * Convert an elevation given in the preferred elevation unit (feet or meters) to meters.
     */
    fun toMeters(elevationMeters: Double): Double {
        // The input is in the preferred unit despite the parameter name: with feet selected, 10
        // becomes 3.048 m. With meters selected it is returned unchanged.
        val elevationUnit = Prefs.getElevationUnit()
        val meters = getResourceString(R.string.v_meters)
        val feet = getResourceString(R.string.v_feet)
        return when (elevationUnit) {
            meters -> elevationMeters
            feet -> elevationMeters * 0.3048
            else -> elevationMeters
        }
    }

    /**
     * Format distance measurements, displaying values in meters (m) or kilometers (km+mmm.mmmm).
     */
    fun formatDistanceSplit(distanceMeters: Double): String {
        val lengthUnit = Prefs.getLengthUnit()
        val metersKmUnit = getResourceString(R.string.v_meters_kilometers)

        if (lengthUnit == metersKmUnit) {
            if (distanceMeters < 1000) {
                return formatDistanceUnit(distanceMeters)
            } else {
                // toInt truncates, so 12345.6789 gives km=12, and the 345.6789 m remainder prints
                // as "12+345.679m". 1005 gives "1+005.000m". Values under 1000, including
                // negatives, go to formatDistanceUnit instead.
                val km = (distanceMeters / 1000).toInt()
                val mFormat = paddedThreeDecimalFormat.format(distanceMeters - (km * 1000))
                return "$km+${mFormat}m"
            }
        } else {
            return formatDistanceUnit(distanceMeters)
        }
    }

    /**
     * Format single distance unit value.
     */
    fun formatDistanceUnit(distanceMeters: Double): String {
        val lengthUnit = Prefs.getLengthUnit()
        val metersKmUnit = getResourceString(R.string.v_meters_kilometers)
        val feetMilesUnit = getResourceString(R.string.v_feet_miles)

        return when (lengthUnit) {
            metersKmUnit -> {
                // abs makes negative distances switch to km at -1000 as well. 2500 m gives
                // "2.500km".
                if (abs(distanceMeters) >= 1000.0) {
                    val kmVal = distanceMeters / 1000
                    "${threeDecimalFormat.format(kmVal)}km"
                } else {
                    "${threeDecimalFormat.format(distanceMeters)}m"
                }
            }
            feetMilesUnit -> {
                // Converts to feet first and switches to miles at 5280 ft. 2000 m is 6561.68 ft,
                // which gives "1.243mi".
                val dbl = distanceMeters / 0.3048
                when {
                    abs(dbl) >= 5280 -> "${threeDecimalFormat.format(dbl / 5280)}mi"
                    else -> "${threeDecimalFormat.format(dbl)}ft"
                }
            }
            else -> "${threeDecimalFormat.format(distanceMeters)}m"
        }
    }

    /**
     * Format distance with units, supporting m/km and ft/mi units.
     */
    fun formatDistance(distanceMeters: Double): String {
        // Zero or negative input returns "N/A" before any preference or resource lookup.
        if (distanceMeters <= 0) return "N/A"

        val lengthUnit = Prefs.getLengthUnit()
        val metersKmUnit = getResourceString(R.string.v_meters_kilometers)
        val feetMilesUnit = getResourceString(R.string.v_feet_miles)

        return when (lengthUnit) {
            metersKmUnit -> {
                when {
                    // The thresholds are strict, so exactly 1000 m gives "1000.0m". 0.5 m gives
                    // "50.0cm". 0.0057 m gives 5.7 mm, which is truncated to "5mm".
                    distanceMeters > 1000 -> {
                        val kmVal = distanceMeters / 1000
                        "${oneDecimalFormat.format(kmVal)}km"
                    }
                    distanceMeters > 1 -> "${oneDecimalFormat.format(distanceMeters)}m"
                    distanceMeters >= 0.01 -> {
                        val cmVal = distanceMeters * 100
                        "${oneDecimalFormat.format(cmVal)}cm"
                    }
                    else -> {
                        val mmVal = distanceMeters * 1000
                        "${mmVal.toInt()}mm"
                    }
                }
            }
            feetMilesUnit -> {
                val feetVal = distanceMeters / 0.3048
                when {
                    // Below one foot the value is shown in inches: 0.2 m is 0.656 ft, which gives
                    // "7.874in".
                    feetVal > 5280 -> "${threeDecimalFormat.format(feetVal / 5280)}mi"
                    feetVal > 1 -> "${threeDecimalFormat.format(feetVal)}ft"
                    else -> {
                        val inVal = feetVal * 12
                        "${threeDecimalFormat.format(inVal)}in"
                    }
                }
            }
            else -> "${threeDecimalFormat.format(distanceMeters)}m"
        }
    }

    /**
     * Format area values in the preferred area unit (m², ha, km², mi² or ac).
     */
    fun formatArea(areaSquareMeters: Double): String {
        // Read straight from the "pref_area_unit" key. The elvis operator covers a null result
        // from getString.
        val areaUnit = getPrefs().getString("pref_area_unit", Prefs.getResString(R.string.v_square_meters))
            ?: Prefs.getResString(R.string.v_square_meters)
        val sqMeters = getResourceString(R.string.v_square_meters)

        return when (areaUnit) {
            sqMeters -> "${threeDecimalFormat.format(areaSquareMeters)}${'m'}²"
            // The when conditions are checked in order, and each one triggers its own resource
            // lookup until one matches.
            getResourceString(R.string.v_hectare) -> {
                "${threeDecimalFormat.format(areaSquareMeters / 10000)}ha"
            }
            getResourceString(R.string.v_square_km) -> {
                "${threeDecimalFormat.format(areaSquareMeters / 1000000)}km²"
            }
            // 2589988.110336 m² is one square mile (1609.344 m squared), and 4046.8564224 m² is
            // one acre.
            getResourceString(R.string.v_square_mi) -> {
                "${threeDecimalFormat.format(areaSquareMeters / 2589988.110336)}mi²"
            }
            getResourceString(R.string.v_acre) -> {
                "${threeDecimalFormat.format(areaSquareMeters / 4046.8564224)}ac"
            }
            else -> "${threeDecimalFormat.format(areaSquareMeters)}${'m'}²"
        }
    }

    /**
     * Format GNSS speed with units.
     */
    fun formatSpeed(metersPerSec: Double): String {
        // 1 m/s equals 3.6 km/h and about 2.236936 mph, so 10 m/s shows as "36.00 km/hr" or "22.37
        // mph".
        val speedUnit = getPrefs().getString("pref_speed_unit", Prefs.getResString(R.string.v_meters_per_second))
            ?: Prefs.getResString(R.string.v_meters_per_second)
        val metersUnit = getResourceString(R.string.v_meters_per_second)

        return when (speedUnit) {
            metersUnit -> "${twoDecimalFormat.format(metersPerSec)} m/s"
            getResourceString(R.string.v_km_per_hr) -> "${twoDecimalFormat.format(metersPerSec * 3.6)} km/hr"
            getResourceString(R.string.v_miles_per_hr) -> "${twoDecimalFormat.format(metersPerSec * 2.236936)} mph"
            else -> "${twoDecimalFormat.format(metersPerSec)} m/s"
        }
    }

    /**
     * Format GNSS lat/lon.
     */
    fun formatCoordinate(coordinate: Double): String {
        val c_unit = getPrefs().getString("pref_latlng_unit", Prefs.getResString(R.string.v_decimal_degrees))
            ?: Prefs.getResString(R.string.v_decimal_degrees)
        val decimal = getResourceString(R.string.v_decimal_degrees)
        val dms = getResourceString(R.string.v_degrees_minutes_seconds)
        val dec_min = getResourceString(R.string.v_degrees_decimal_minutes)

        return when (c_unit) {
            // Decimal degrees use nine decimals and a trailing space. The unmatched-unit branch
            // uses six decimals and no space.
            decimal -> "${nineDecimalFormat.format(coordinate)}° "
            dms -> {
                // Expects a non-negative value; callers pass abs(). Counted in thousandths of an
                // arc second, so 27.7 gives 42' 0.000". Example: 27.7172 gives "27° 43' 1.920\" ".
                val mas = Math.round(coordinate * 3600000)
                // This uses Long division on one rounded total, so the seconds field can reach at
                // most 59.999 and never prints 60.
                val min = mas / 60000 % 60
                val sec = mas % 60000 / 1000.0
                "${twoDigitFormat.format(mas / 3600000)}° ${twoDigitFormat.format(min)}\' ${threeDecimalFormat.format(sec)}\" "
            }
            dec_min -> {
                val dbl = coordinate
                // The fractional part times 60 gives the minutes, and toInt drops the fraction for
                // the degrees. 27.7172 gives "27° 43.032000' ".
                val min = dbl % 1 * 60
                "${twoDigitFormat.format(dbl.toInt())}° ${sixDecimalFormat.format(min)}\' "
            }
            else -> "${sixDecimalFormat.format(coordinate)}°"
        }
    }

    /**
     * Format lat/lon together with the coordinates projected in the given CRS.
     */
    fun formatCoordinatePair(latDecimal: Double, lonDecimal: Double, crs: crs.Crs): Pair<String, String> {
        // UTM-auto coordinates go to formatLatLngPair. Passing the negated "pref_show_utm" means
        // UTM is appended exactly when that preference is true, which is the default.
        if (crs is crs.UtmAutoCrs) {
            return formatLatLngPair(latDecimal, lonDecimal, !getPrefs().getBoolean("pref_show_utm", true))
        }
        val latDir = if (latDecimal < 0) "S" else "N"
        val lonDir = if (lonDecimal < 0) "W" else "E"

        val latStr = formatCoordinate(abs(latDecimal)) + latDir
        val lonStr = formatCoordinate(abs(lonDecimal)) + lonDir
        // The signed latitude and longitude are projected. Y is shown as an absolute value next to
        // the latitude, while X keeps its sign next to the longitude.
        val xy = crs.project(latDecimal, lonDecimal)
        val unit = crs.unit

        return (latStr + " [Y: " + threeDecimalFormat.format(abs(xy.y)) + unit + "]") to
            (lonStr + " [X: " + threeDecimalFormat.format(xy.x) + unit + "]")
    }

    fun formatLatLngPair(latDecimal: Double, lonDecimal: Double, hideUtm: Boolean): Pair<String, String> {
        val latDir = if (latDecimal < 0) "S" else "N"
        val lonDir = if (lonDecimal < 0) "W" else "E"
        val zone = app.gnss.AppUtils.zoneFromLongitude(lonDecimal)
        // The UTM projection is computed even when the preference hides it.
        val utmCoords = app.gnss.AppUtils.utmForZone(zone).project(latDecimal, lonDecimal)

        var latStr = formatCoordinate(abs(latDecimal)) + latDir
        var lonStr = formatCoordinate(abs(lonDecimal)) + lonDir

        if (getPrefs().getBoolean("pref_show_utm", true) && !hideUtm) {
            // Both strings carry the zone and the hemisphere letter, for example "45N". The
            // northing is shown as an absolute value and the easting is always labeled E.
            latStr += " (${twoDigitFormat.format(zone)}$latDir ${threeDecimalFormat.format(kotlin.math.abs(utmCoords.y))}m $latDir)"
            lonStr += " (${twoDigitFormat.format(zone)}$latDir ${threeDecimalFormat.format(utmCoords.x)}m E)"
        }

        return latStr to lonStr
    }

    /**
     * Format bearing/heading values with 1 decimal.
     */
    fun formatBearing(degrees: Double): String {
        // Wraps into the range 0 to 360, and exactly 360 stays 360. -30 becomes 330.0° and 725
        // becomes 5.0°.
        var h = degrees
        while (h > 360) { h -= 360 }
        while (h < 0) { h += 360 }
        return "${oneDecimalFormat.format(h)}°"
    }

    /**
     * Format bearing with 2 decimals.
     */
    fun formatBearingPrecise(degrees: Double): String {
        // Same wrapping as formatBearing, with two decimals.
        var h = degrees
        while (h > 360) { h -= 360 }
        while (h < 0) { h += 360 }
        return "${twoDecimalFormat.format(h)}°"
    }

    /**
     * Format timestamp with milliseconds and time zone.
     */
    fun formatTimestamp(timeMillis: Long): String {
        // A new formatter is built on each call and uses the default time zone. "z" prints a short
        // zone name in US English.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z", Locale.US)
        return sdf.format(Date(timeMillis)).orEmpty()
    }

    /**
     * Format date-time pair using default system formatters.
     */
    fun formatDateTime(timeMillis: Long): String {
        // DateFormat.format accepts a Number as epoch milliseconds. Both parts use the default
        // locale, the default time zone and the default styles.
        val date = DateFormat.getDateInstance().format(timeMillis)
        val time = DateFormat.getTimeInstance().format(timeMillis)
        return "$date $time"
    }

    private fun getPrefs(): SharedPreferences {
        return Prefs.prefs
    }

    /**
     * Throws NullPointerException if appContextRef was never set or its Context has been
     * collected.
     */
    fun getResourceString(resId: Int): String {
        return appContextRef.get()?.getString(resId)!!
    }

    /**
     * Format projected coordinates for display.
     */
    fun formatProjectedPair(latDecimal: Double, lonDecimal: Double, crs: crs.Crs): Pair<String, String> {
        if (crs is crs.UtmAutoCrs) {
            val zone = (floor((lonDecimal + 180.0) / 6.0) + 1).toInt()
            // WGS84 ellipsoid
            val wgs84 = app.gnss.GeodeticConverter(0).apply {
                semiMajorAxis = 6378137.0
                semiMinorAxis = 6356752.314245179
            }
            val ta = TransverseMercator().apply {
                ellipsoid = wgs84
                // These are the standard UTM values: a scale factor of 0.9996 and a false easting
                // of 500000 m.
                scale = 0.9996
                falseEasting = 500000.0
                northingPeriod = 10000000.0
                centralMeridian = (zone * 6 - 183).toDouble()
            }
            val xy = ta.project(latDecimal, lonDecimal)
            val latDir = if (latDecimal < 0) "S" else "N"
            // The first element is the northing, shown as an absolute value with the hemisphere
            // letter. The second is the easting, labeled E.
            return (twoDigitFormat.format(zone) + latDir + " " + threeDecimalFormat.format(abs(xy.y)) + "m " + latDir) to (twoDigitFormat.format(zone) + latDir + " " + threeDecimalFormat.format(xy.x) + "m E")
        }
        val xy = crs.project(latDecimal, lonDecimal)
        val unit = crs.unit
        // For other CRSs the first element holds |x| and the second holds the signed y, each
        // followed by the CRS unit.
        return (threeDecimalFormat.format(abs(xy.x)) + unit) to (threeDecimalFormat.format(xy.y) + unit)
    }

    /**
     * Convert decimal degrees to EXIF rational string (degrees/1,minutes/1,milliseconds-of-arc/1000).
     */
    fun toExifRational(decimal: Double): String {
        // abs drops the sign, so the hemisphere must be recorded separately. 27.7172 gives 27 deg
        // and 43.032 min, which produces "27/1,43/1,1920/1000". The seconds are truncated, not
        // rounded.
        val dbl = kotlin.math.abs(decimal)
        val deg = dbl.toInt()
        val minutes = dbl % 1 * 60
        val min = minutes.toInt()
        val sec = (minutes % 1 * 60000).toInt()
        return "$deg/1,$min/1,$sec/1000"
    }
}
