/*
 * Builds a non-cancelable dialog where the user types one coordinate and an elevation, and hands
 * the result to onResult as a LatLngAlt. onCreateDialog inflates the form and labels it with the
 * last known location's UTM zone and the preferred elevation unit, storing utmZone and utmSouth.
 * DialogButtonListener reads those fields and the form, unprojects the input and calls submit.
 * When submit returns false the dialog stays open.
 */
package app.coordinate

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.callbacks.LoadingDialogs
import app.callbacks.Prefs
import app.export.template.DialogShowListener
import app.geo2.LatLngAlt
import app.gnss.LocationManager2
import app.files.GeoidManager
import app.files.NoGeoidModel
import app.ui.binding.FormLayoutBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import crs.Crs
import crs.UtmAutoCrs
import kotlin.math.floor
import np.com.softwel.swmaps.R

class CoordinateDialog : DialogFragment() {
    /**
     * Receives latitude, longitude and the metric elevation once for each successful submit.
     */
    var onResult: (LatLngAlt) -> Unit = {}
    lateinit var binding: FormLayoutBinding
    /**
     * Labels that match the projection spinner's positions. DialogButtonListener indexes this by
     * the spinner's selection, so it must be assigned, in the same order, before a button is
     * clicked.
     */
    lateinit var crsItems: Array<String>
    /**
     * Stays -1 when no last location exists, and DialogButtonListener then falls back to
     * getLocation().
     */
    var utmZone: Int = -1
    var utmSouth: Boolean = false
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        val builder = MaterialAlertDialogBuilder(requireContext())

        // Inflate the custom layout
        val layout = inflater.inflate(R.layout.dialog_add_coordinate, null, false)
        binding = FormLayoutBinding.bind(layout)
        builder.setTitle(R.string.add_coordinate)
        builder.setView(binding.rootView)

        // Add and Cancel buttons
        builder.setPositiveButton(R.string.add, null)
        builder.setNegativeButton(R.string.cancel, null)

        // Create and return the dialog
        val alertDialog = builder.create()
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        isCancelable = false

        alertDialog.setOnShowListener(
            DialogShowListener(
                alertDialog, this,
                4
            )
        )

        // get the current zone
        val lastKnownLocation = LocationManager2.getLastLocation()
        if (lastKnownLocation != null) {
            // Zones are six degrees wide, counted from 180°W. For example, longitude 85.3 gives
            // floor(265.3 / 6) + 1 = 45.
            utmZone = (floor(((lastKnownLocation.longitude + 180.0) / 6.0)) + 1).toInt()
            utmSouth = lastKnownLocation.latitude < 0
            val h = if (utmSouth) "S" else "N"
            binding.titleText.text = getString(R.string.utm_zone_label, utmZone.toString(), h)
            // The zone label is shown only for UtmAutoCrs, the case in which this zone is used.
            if (getLocation() is UtmAutoCrs) binding.titleText.visibility = View.VISIBLE
            else binding.titleText.visibility = View.GONE
        }

        binding.subtitleText.text = getString(R.string.elevation_unit_1, Prefs.getElevationUnit())
        (binding.inputLayoutExtra as TextInputLayout).hint = getString(R.string.z_unit_1, Prefs.getElevationUnit())
        return alertDialog
    }

    fun getLocation(): Crs {
        // Falls back to a new UtmAutoCrs when no project is open or the project has no projection.
        return LoadingDialogs.openProject.value?.projection?.value ?: UtmAutoCrs()
    }

    fun submit(y: Double, x: Double, elevation: Double): Boolean {
        // Spinner position 1 chooses to convert the typed height through the geoid model; any
        // other position keeps it as entered.
        val isAdjustHeight = (binding.spinnerSecond as Spinner).selectedItemPosition == 1
        // A NoGeoidModel model cannot adjust a typed-in point. Returning false keeps the dialog
        // open.
        if (isAdjustHeight && GeoidManager.geoidModel is NoGeoidModel) {
            Toast.makeText(
                requireContext(),
                getString(R.string.geoid_point_error_msg),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }
        val l = if (isAdjustHeight) GeoidManager.geoidModel.toEllipsoidal(
            y,
            x, elevation
        ) else elevation
        onResult.invoke(LatLngAlt(y, x, l))
        return true
    }
}
