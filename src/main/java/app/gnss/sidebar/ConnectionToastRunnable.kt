/*
 * A Runnable that shows a connection-result toast chosen by its type code. The connected and
 * disconnected codes also refresh the fragment's view from GnssManager's current state. Any other
 * code, ERROR included, only shows the failure toast.
 */
package app.gnss.sidebar

import android.widget.Toast
import app.gnss.GnssManager
import np.com.softwel.swmaps.R

class ConnectionToastRunnable(
    private val owner: GnssConnectionSidebarFragment,
    private val type: Int
) : Runnable {

    override fun run() {
        when (type) {
            CONNECTED -> {
                Toast.makeText(
                    owner.requireContext(),
                    R.string.gnss_receiver_connected,
                    Toast.LENGTH_SHORT
                ).show()
                // The !! throws if the connection state LiveData holds no value when this runs.
                owner.updateView(GnssManager.connectionState.value!!)
            }

            DISCONNECTED -> {
                Toast.makeText(
                    owner.requireContext(),
                    R.string.gnss_receiver_disconnected,
                    Toast.LENGTH_SHORT
                ).show()
                owner.updateView(GnssManager.connectionState.value!!)
            }

            else -> {
                Toast.makeText(
                    owner.requireContext(),
                    R.string.connection_failed,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    companion object {

        const val CONNECTED = 0
        const val DISCONNECTED = 1
        const val ERROR = 2
    }
}
