/*
 * An observer function whose type code decides how its untyped value is read. Code 0 shows or
 * hides the progress bar and scanning label together. Any other code passes the value as a
 * ConnectionState to the fragment's updateView.
 */
package app.gnss.sidebar

import android.view.View
import app.gnss2.ConnectionState

class ConnectionStateCallback(
    private val owner: GnssConnectionSidebarFragment,
    private val type: Int
) : (Any?) -> Unit {

    override fun invoke(variable: Any?) {
        when (type) {
            CALLBACK_CONNECT_INDICATOR_VISIBILITY -> {
                // Both casts throw if the value's type does not match the code. A null binding
                // makes the visibility change a no-op.
                val show = variable as Boolean
                val visibility = if (show) View.VISIBLE else View.INVISIBLE
                with(owner.binding) {
                    this?.pbar?.visibility = visibility
                    this?.lblScanning?.visibility = visibility
                }
            }

            else -> {
                val connectionState = variable as ConnectionState
                owner.updateView(connectionState)
            }
        }
    }

    companion object {

        const val CALLBACK_CONNECT_INDICATOR_VISIBILITY = 0
        const val CALLBACK_CONNECT_COMPLETE = 1
    }
}
