// Stand-in for the app-bundled BLE serial library (np.com.softwel.swmaps.libs.bleserial), whose
// source is not in the repository: the events of a BLE UART link.
package np.com.softwel.swmaps.libs.bleserial

interface BleSerialListener {
    fun onSerialConnect()

    fun onSerialConnectError(e: Exception)

    fun onSerialRead(data: ByteArray)

    fun onSerialIoError(e: Exception)

    /** Battery level in percent, from the standard battery service when the device has one. */
    fun onBatteryRead(battery: Byte)
}
