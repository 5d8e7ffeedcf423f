/*
 * code is fixed for each mode, while label is looked up again on each read, so it follows the
 * app's current language.
 */
package app.gnss2

import np.com.softwel.swmaps.App
import np.com.softwel.swmaps.R

/**
 * How the GNSS receiver is reached. code is stored in the LAST_INSTRUMENT_CONN_MODE preference.
 * label is the localized text the connection sidebar lists in its mode spinner, and the sidebar
 * finds the selected mode by it.
 */
enum class ConnectionMode(val code: String, private val labelRes: Int) {
    /**
     * Renaming a code makes saved preferences stop matching.
     */
    BLE("BLE", R.string.bluetooth_le),
    Bluetooth("BT", R.string.bluetooth),
    USB("USB", R.string.usb_serial),
    TCP("TCP", R.string.tcp);

    val label: String
        get() = App.appContext.getString(labelRes)
}
