// Stand-in for the app-bundled Bluetooth serial library (np.com.softwel.swmaps.libs.blue2serial),
// whose source is not in the repository: the events of a classic Bluetooth (SPP) link.
package np.com.softwel.swmaps.libs.blue2serial

interface BluetoothSerialListener {
    fun onBluetoothNotSupported()

    fun onBluetoothDisabled()

    fun onConnectingBluetoothDevice()

    fun onBluetoothDeviceConnected(name: String?, address: String?)

    /** The link ended, or could not be made. */
    fun onBluetoothDeviceDisconnected()

    fun onBluetoothSerialRead(message: ByteArray)

    fun onBluetoothSerialWrite(message: String)
}
