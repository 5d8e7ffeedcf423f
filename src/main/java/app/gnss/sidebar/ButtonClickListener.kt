/*
 * One click listener serves two buttons of the tilt sensor sidebar, and the constructor overload
 * used decides which one. Fragment-first gives mode 0, which toggles the sidebar width through the
 * activity and refreshes the maximize icon. Binding-first gives mode 1, which applies the typed
 * instrument height: it posts the height to GnssManager.antennaHeight, confirms it in a toast and,
 * when the connection is a RoverConnection, sends it to the receiver.
 */
package app.gnss.sidebar

import android.view.View
import android.widget.Toast
import app.ble.RoverConnection
import app.gnss.GnssManager
import app.callbacks.UnitFormatter
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.databinding.FragmentTiltSensorSidebarBinding

class ButtonClickListener : View.OnClickListener {
    /**
     * Only the constructors set this, to 0 or 1, and only the order of the two arguments tells
     * them apart.
     */
    private val mode: Int
    private val binding: FragmentTiltSensorSidebarBinding
    private val fragment: TiltSensorSidebarFragment

    constructor(fragment: TiltSensorSidebarFragment, binding: FragmentTiltSensorSidebarBinding) {
        mode = 0; this.fragment = fragment; this.binding = binding
    }
    constructor(binding: FragmentTiltSensorSidebarBinding, fragment: TiltSensorSidebarFragment) {
        mode = 1; this.binding = binding; this.fragment = fragment
    }

    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                // With a null listener the width is left as is, but the icon below is still
                // refreshed.
                fragment.listener?.let { (it as MainActivity).toggleSidebarWidth() }
                fragment.updateMaximizeIcon(binding.btnMaximize)
            }
            1 -> {
                // The height is applied only while isPrimaryConnected() is true. Otherwise the
                // click does nothing and shows no toast.
                if (GnssManager.isPrimaryConnected()) {
                    // Blank or non-numeric text becomes 0.0: "1.8" gives 1.8, "abc" gives 0.0.
                    val height = binding.txtInstrumentHeight.text.toString().toDoubleOrNull() ?: 0.0
                    // postValue is delivered later on the main thread, where the sidebar's
                    // observer rewrites the text box with the formatted value.
                    GnssManager.antennaHeight.postValue(height)
                    val fmtHt = UnitFormatter.threeDecimalFormat.format(height)
                    Toast.makeText(fragment.requireContext(), "Instrument Height set to $fmtHt m", Toast.LENGTH_SHORT).show()
                    (GnssManager.connection as? RoverConnection)?.setRoverAntennaHeight(height)
                }
            }
        }
    }
}
