/*
 * Exposes the scanner's central, its scan flag and its found receivers as one interface, so the
 * callback needs no other reference.
 */
package app.gnss2

import androidx.lifecycle.MutableLiveData
import np.com.softwel.swmaps.libs.blessed.BluetoothCentralManager
import np.com.softwel.swmaps.libs.blessed.BluetoothPeripheral

/**
 * The BLE scanner that BlePeripheralCallback kind 0 reports to: it owns the central, collects the
 * discovered receivers and publishes whether a scan is running.
 */
interface BleScanHost {
    val central: BluetoothCentralManager
    /**
     * Holds true while a scan runs, so observers can show it.
     */
    val scanningLiveData: MutableLiveData<Boolean>

    /** Receivers found so far; BlePeripheralCallback adds to it. */
    val discovered: List<BluetoothPeripheral>

    /** Called after a new receiver was added to [discovered]. */
    fun onChanged()
}
