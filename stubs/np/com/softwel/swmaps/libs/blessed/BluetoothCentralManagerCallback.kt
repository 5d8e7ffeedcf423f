// Stand-in for the BLESSED BLE library (com.github.weliem:blessed-android, repackaged here as
// np.com.softwel.swmaps.libs.blessed), which no Maven registry serves: the central's events,
// delivered on the Handler given to BluetoothCentralManager.
package np.com.softwel.swmaps.libs.blessed

import android.bluetooth.le.ScanResult

abstract class BluetoothCentralManagerCallback {
    open fun onConnectedPeripheral(peripheral: BluetoothPeripheral) {}

    open fun onConnectionFailed(peripheral: BluetoothPeripheral, status: HciStatus) {}

    open fun onDisconnectedPeripheral(peripheral: BluetoothPeripheral, status: HciStatus) {}

    open fun onDiscoveredPeripheral(peripheral: BluetoothPeripheral, scanResult: ScanResult) {}

    open fun onBluetoothAdapterStateChanged(state: Int) {}
}
