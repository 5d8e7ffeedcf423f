/*
 * Handles the coordinate dialog's buttons. Action 0 reads the three fields, then validates or
 * unprojects them and passes latitude, longitude and metric elevation to CoordinateDialog.submit,
 * dismissing only when submit returns true; any other action just dismisses. For UtmAutoCrs with a
 * known zone, it builds a UTM transverse Mercator projection from the dialog's utmZone and
 * utmSouth. Otherwise it asks the project's CRS to unproject.
 */
package app.coordinate

import android.view.View
import android.widget.Spinner
import android.widget.Toast
import app.callbacks.UnitFormatter
import app.geo2.Vec2
import app.gnss.GeodeticConverter
import com.google.android.material.textfield.TextInputEditText
import crs.TransverseMercator
import crs.UtmAutoCrs
import np.com.softwel.swmaps.R

class DialogButtonListener(val dialog: CoordinateDialog, val action: Int) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            0 -> {
                val crsIndex = (dialog.binding.spinnerFirst as Spinner).selectedItemPosition
                val selectedProjection = dialog.crsItems[crsIndex]
                val isGeoSelected =
                    selectedProjection == dialog.requireContext().getString(R.string.wgs84_geographic)
                // Blank or non-numeric input becomes 0.0 rather than an error, so an empty form
                // goes on as 0, 0, 0.
                val y = (dialog.binding.inputName as TextInputEditText).text.toString()
                    .toDoubleOrNull() ?: 0.0
                val x = (dialog.binding.inputValue as TextInputEditText).text.toString()
                    .toDoubleOrNull() ?: 0.0
                val z = (dialog.binding.inputExtra as TextInputEditText).text.toString()
                    .toDoubleOrNull() ?: 0.0
                val elevation = UnitFormatter.toMeters(z)
                if (isGeoSelected) {
                    // Both bounds are inclusive. A failed check shows a toast and leaves the
                    // dialog open.
                    if (y < -90 || y > 90) {
                        Toast.makeText(
                            dialog.requireContext(),
                            dialog.getString(R.string.invalid_latitude),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else if (x < -180 || x > 180) {
                        Toast.makeText(
                            dialog.requireContext(),
                            dialog.getString(R.string.invalid_longitude),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else if (dialog.submit(y, x, elevation)) dialog.dismiss()
                } else {
                    val zone = dialog.utmZone
                    val mPos = if (dialog.getLocation() is UtmAutoCrs && zone > 0) {
                        //find the correct zone and mark that point there
                        val projection = TransverseMercator()
                        val ellipsoid = GeodeticConverter()
                        ellipsoid.semiMajorAxis = 6378137.0
                        ellipsoid.semiMinorAxis = 6356752.314245179
                        projection.ellipsoid = ellipsoid
                        projection.scale = 0.9996
                        // This is the zone's central meridian; for example, zone 45 gives 45 * 6 -
                        // 183 = 87°.
                        projection.centralMeridian = ((zone * 6) - 183).toDouble()
                        // These are the standard UTM constants on WGS84 axes. The hemisphere flag
                        // passed to unproject comes from the last known location, not from the
                        // input, so the typed point is always read in the device's hemisphere.
                        projection.northingPeriod = 10000000.0
                        projection.falseEasting = 500000.0
                        // Vec2 takes easting (x) first and northing (y) second.
                        val pos = Vec2(x, y)
                        projection.unproject(pos, dialog.utmSouth)
                    } else {
                        dialog.getLocation().unproject(Vec2(x, y))
                    }
                    if (dialog.submit(mPos.latitude, mPos.longitude, elevation)) dialog.dismiss()
                }
            }
            else -> dialog.dismiss()
        }
    }
}
