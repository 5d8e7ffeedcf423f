// Stand-in for the BLESSED BLE library (com.github.weliem:blessed-android, repackaged here as
// np.com.softwel.swmaps.libs.blessed), which no Maven registry serves: one peripheral's GATT
// events, delivered on the central's Handler.
package np.com.softwel.swmaps.libs.blessed

import android.bluetooth.BluetoothGattCharacteristic

abstract class BluetoothPeripheralCallback {
    open fun onBondingSucceeded(peripheral: BluetoothPeripheral) {}

    /** A read result or a notification. */
    open fun onCharacteristicUpdate(
        peripheral: BluetoothPeripheral,
        value: ByteArray,
        characteristic: BluetoothGattCharacteristic,
        status: GattStatus
    ) {}

    open fun onCharacteristicWrite(
        peripheral: BluetoothPeripheral,
        value: ByteArray,
        characteristic: BluetoothGattCharacteristic,
        status: GattStatus
    ) {}

    open fun onMtuChanged(peripheral: BluetoothPeripheral, mtu: Int, status: GattStatus) {}

    open fun onPhyUpdate(peripheral: BluetoothPeripheral, txPhy: PhyType, rxPhy: PhyType, status: GattStatus) {}

    open fun onReadRemoteRssi(peripheral: BluetoothPeripheral, rssi: Int, status: GattStatus) {}
}
