/*
 * Turns track points into WKT text with a Z value, writing each coordinate as longitude, then
 * latitude, to nine decimals, followed by elevation to three decimals, since WKT puts x before y.
 */
package app.export

import app.callbacks.UnitFormatter
import app.data.model.TrackPoint

object WktFormatter {
    val coordFormat = UnitFormatter.nineDecimalFormat
    val zFormat = UnitFormatter.threeDecimalFormat

    fun lineString(line: ArrayList<TrackPoint>): String {
        val coords = line.map { pt -> formatCoord(pt.lat, pt.lon, pt.elv) }
        return "LINESTRING Z (${coords.joinToString(",")})"
    }

    fun point(pt: TrackPoint): String {
        return "POINT Z (${formatCoord(pt.lat, pt.lon, pt.elv)})"
    }

    fun formatCoord(lat: Double, lon: Double, elv: Double): String {
        return "${coordFormat.format(lon)} ${coordFormat.format(lat)} ${zFormat.format(elv)}"
    }
}
