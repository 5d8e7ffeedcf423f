/*
 * Click handler for two GNSS sidebar controls, told apart only by the order of constructor
 * arguments. Host first gives GNSS_TOOLBAR; binding first gives INSTRUMENT_HOST. The
 * instrument-host branch applies the typed antenna height while a primary receiver is connected.
 * The toolbar branch toggles the sidebar width and updates the maximize icon.
 */
package app.gnss.sidebar

import android.view.View
import android.widget.Toast
import app.ble.RoverConnection
import app.callbacks.SidebarFragment
import app.callbacks.UnitFormatter
import app.gnss.GnssManager
import app.ui.binding.GnssConnectionSidebarBinding
import np.com.softwel.swmaps.MainActivity

class ToolbarClickListener : View.OnClickListener {

    private val binding: GnssConnectionSidebarBinding
    private val host: GnssConnectionSidebarFragment
    /**
     * Defaults to GNSS_TOOLBAR; only the binding-first constructor changes it.
     */
    private var type = GNSS_TOOLBAR

    constructor(
        host: GnssConnectionSidebarFragment,
        binding: GnssConnectionSidebarBinding
    ) {
        this.host = host
        this.binding = binding
    }

    constructor(
        binding: GnssConnectionSidebarBinding,
        host: GnssConnectionSidebarFragment
    ) {
        this.host = host
        this.binding = binding
        type = INSTRUMENT_HOST
    }

    override fun onClick(v: View) {
        when (type) {
            INSTRUMENT_HOST -> {
                // set the instrument height here
                if (GnssManager.isPrimaryConnected()) {
                    // Nothing happens unless the primary receiver is connected. Empty or
                    // non-numeric text becomes 0.0, which is still posted and reported in the
                    // toast.
                    val antennaHeight =
                        binding.txtInstrumentHeight.text.toString().toDoubleOrNull()
                            ?: 0.0
                    GnssManager.antennaHeight.postValue(antennaHeight)
                    val formatted = UnitFormatter.threeDecimalFormat.format(antennaHeight)
                    Toast.makeText(
                        host.requireContext(),
                        "Instrument Height set to $formatted m",
                        Toast.LENGTH_SHORT
                    ).show()

                    // Only a RoverConnection also receives the height directly; other connection
                    // types get just the posted LiveData value.
                    val connection = GnssManager.connection
                    (connection as? RoverConnection)?.setRoverAntennaHeight(antennaHeight)
                }
            }

            else -> {
                // The width toggles only when a listener is attached, which must be a
                // MainActivity, but the maximize icon is updated either way.
                val mainActivity = host as SidebarFragment
                mainActivity.listener?.let {
                    val activity = it as MainActivity
                    activity.toggleSidebarWidth()
                }
                val maximizeButton = binding.btnMaximize
                host.updateMaximizeIcon(maximizeButton)
            }
        }
    }

    companion object {

        const val GNSS_TOOLBAR = 1
        const val INSTRUMENT_HOST = 0
    }
}
