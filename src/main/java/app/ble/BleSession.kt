/*
 * Holds one BLE link to a rover and moves bytes over it. RoverConnection owns a session, connects
 * it through centralManager with callback, and fills writeQueue. GattCallback reports GATT events
 * back: it stores mtu, fills status, and calls writeNextPacket after each finished data write, so
 * packets go out one at a time until the queue drains. Every lookup here returns early until
 * peripheral is set.
 */
package app.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.context.ProjectHelper
import app.gnss2.BleDevice
import app.gnss2.BlePeripheralCallback
import np.com.softwel.swmaps.libs.blessed.BluetoothCentralManager
import np.com.softwel.swmaps.libs.blessed.BluetoothPeripheral
import np.com.softwel.swmaps.libs.blessed.WriteType
import java.util.UUID

class BleSession(val device: BleDevice) {
    var peripheral: BluetoothPeripheral? = null
    var connection: RoverConnection? = null
    var connected = false
    /**
     * True while a packet has been handed to the peripheral and its completion is still pending;
     * RoverConnection.write starts a new chain only when this is false.
     */
    var writeInProgress = false
    val status = RoverStatus()
    /**
     * Stays 23 until onMtuChanged stores the negotiated value; RoverConnection.write cuts packets
     * to mtu - 5 bytes.
     */
    var mtu = 23
    val centralManager:BluetoothCentralManager = BluetoothCentralManager(ProjectHelper.getAppContext(), BlePeripheralCallback(this, 1), Handler(Looper.getMainLooper()))
    val callback = GattCallback(this)

    /**
     * Packets waiting to be sent, oldest first; access is guarded by synchronizing on the list
     * itself, because RoverConnection.write and the write callback both change it.
     */
    val writeQueue = ArrayList<ByteArray>()

    /**
     * Null when no peripheral is set or the service lacks this characteristic; a malformed UUID
     * string makes UUID.fromString throw.
     */
    fun findCharacteristic(serviceUuid: String, characteristicUuid: String): BluetoothGattCharacteristic? {
        val p = peripheral ?: return null
        return p.getCharacteristic(UUID.fromString(serviceUuid), UUID.fromString(characteristicUuid))
    }

    fun readCharacteristic(characteristic: BluetoothGattCharacteristic?) {
        val p = peripheral ?: return
        val ch = characteristic ?: return
        p.readCharacteristic(ch)
    }

    /**
     * Notifications are switched on first and reads issued after, so current values come back
     * through GattCallback.onCharacteristicUpdate; characteristics the device lacks are skipped by
     * the null checks.
     */
    fun readSettings() {
        Log.i("SWBLE", "Reading Settings")
        val p = peripheral ?: return

        enableNotify(findCharacteristic("6e400001-b5a3-f393-e0a9-e50e24dcca9e", "6e400003-b5a3-f393-e0a9-e50e24dcca9e"))

        if (findCharacteristic("7e400001-b5a3-f393-e0a9-e50e24dcca9e", "7e400003-b5a3-f393-e0a9-e50e24dcca9e") != null) {
            p.setNotify(findCharacteristic("7e400001-b5a3-f393-e0a9-e50e24dcca9e", "7e400003-b5a3-f393-e0a9-e50e24dcca9e")!!, true)
        }

        enableNotify(findCharacteristic("030e3495-2521-4da8-1111-d9ae95916f37", "030e3495-2521-4da8-0003-d9ae95916f37"))
        enableNotify(findCharacteristic("030e3495-2521-4da8-1111-d9ae95916f37", "030e3495-2521-4da8-0002-d9ae95916f37"))

        enableNotify(
            findCharacteristic(
                "030e3495-2521-4da8-1111-d9ae95916f37",
                "030e3495-2521-4da8-0004-d9ae95916f37"
            )
        )
        enableNotify(
            findCharacteristic(
                "0000180F-0000-1000-8000-00805f9b34fb", "00002a19-0000-1000-8000-00805f9b34fb"
            )
        )

        // These two get both a notification and an immediate read, so the stored value is filled
        // now and refreshed on later changes.
        findCharacteristic("030e3495-2521-4da8-1111-d9ae95916f37", "030e3495-2521-4da8-0006-d9ae95916f37")?.let {
            enableNotify(it)
            readCharacteristic(it)
        }

        findCharacteristic("030e3495-2521-4da8-1111-d9ae95916f37", "030e3495-2521-4da8-0007-d9ae95916f37")?.let {
            p.setNotify(it, true)
            p.readCharacteristic(it)
        }

        readCharacteristic(findCharacteristic("030e3495-2521-4da8-1111-d9ae95916f37", "030e3495-2521-4da8-0005-d9ae95916f37"))
        readCharacteristic(findCharacteristic("030e3495-2521-4da8-1111-d9ae95916f37", "030e3495-2521-4da8-0001-d9ae95916f37"))
        readCharacteristic(findCharacteristic("030e3495-2521-4da8-1111-d9ae95916f37", "030e3495-2521-4da8-0004-d9ae95916f37"))

        readCharacteristic(
            findCharacteristic(
                "0000180F-0000-1000-8000-00805f9b34fb",
                "00002a19-0000-1000-8000-00805f9b34fb"
            )
        )

        readCharacteristic(findCharacteristic("030e3495-2521-4da8-1111-d9ae95916f37", "030e3495-2521-4da8-0003-d9ae95916f37"))

        readCharacteristic(findCharacteristic("030e3495-2521-4da8-1111-d9ae95916f37", "030e3495-2521-4da8-0002-d9ae95916f37"))
    }

    fun enableNotify(characteristic: BluetoothGattCharacteristic?) {
        val p = peripheral ?: return
        val ch = characteristic ?: return
        p.setNotify(ch, true)
    }

    /**
     * Pops the oldest packet and writes it without response; GattCallback.onCharacteristicWrite
     * calls back here, so packets leave in queue order until an empty queue sets writeInProgress
     * back to false.
     */
    fun writeNextPacket() {

        val data = synchronized(writeQueue) {
            if (writeQueue.isNotEmpty()) {
                writeInProgress = true
                writeQueue.removeAt(0)
            } else {
                writeInProgress = false
                null
            }
        }

        if (data != null) {
            Log.i("SWBLE", "Writing packet len=${data.size}")
            var sent = false
            val c = findCharacteristic("6e400001-b5a3-f393-e0a9-e50e24dcca9e", "6e400002-b5a3-f393-e0a9-e50e24dcca9e")
            if (c != null) {
                val p = peripheral
                if (p != null) {
                    try{
                        sent = p.writeCharacteristic(c, data, WriteType.WITHOUT_RESPONSE)
                    }catch (e:Exception){
                        e.printStackTrace()
                    }

                }
            }

            // A write that returned false or threw clears the flag, so the next
            // RoverConnection.write restarts the chain instead of waiting on a completion.
            if (!sent) {
                synchronized(writeQueue) { writeInProgress = false }
            }

            val start = System.currentTimeMillis()
        }
    }


}
