/*
 * Routes a CompoundButton toggle to one of three screens, chosen by event and cast from target, so
 * one listener class serves all three. The new state takes effect immediately and nothing asks the
 * user to confirm it.
 */
package app.map

import android.widget.CompoundButton
import app.export.sheet.ExportSheetFragment
import app.gnss.GnssManager
import app.gnss.sidebar.TiltSensorSidebarFragment
import app.context.ProjectHelper
import com.google.android.material.textfield.TextInputEditText

/**
 * event chooses the target's type: 0 TrackSettingDialogFragment, 1 TiltSensorSidebarFragment, any
 * other ExportSheetFragment. A mismatched target throws ClassCastException.
 */
class CheckChangeDispatcher(
    val target: Any,
    val event: Int
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {

        when (event) {
            0 -> (target as TrackSettingDialogFragment)
              .apply {
                 (binding.third as TextInputEditText).isEnabled = isChecked }

            1 -> (target as TiltSensorSidebarFragment)
                .apply {
                    // Sets the in-memory flag and also saves it under "tiltCompEnabled", so the
                    // choice survives a restart. The recompute below runs only once a location has
                    // been seen.
                    GnssManager.tiltCompEnabled = isChecked
                    ProjectHelper.getPreferences().edit().putBoolean("tiltCompEnabled", isChecked).apply()
                    lastLocation?.let { location -> refreshEmptyValues(location) }
                }

            else -> (target as ExportSheetFragment)
                .apply {
                    if (isChecked) {
                        lockLayerCheckBoxes()
                    } else {
                        // Unchecking re-enables every layer checkbox without checking any other
                        // condition.
                        layerCheckBoxes.forEach { it.isEnabled = true }
                    }
                }
        }
    }

}
