/*
 * Adapts a Bluetooth serial connection to the NmeaOutput interface. open builds a BluetoothSerial
 * and connects it to the address in listener2, write sends bytes through it, and reset stops and
 * drops it. Callbacks from the serial object go to the inherited listener, and each received chunk
 * is handed to TaskCoroutine job 0 on the one-at-a-time IO scope.
 */
package app.sync

import app.gnss2.BleDevice
import app.gnss2.NmeaOutput
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import np.com.softwel.swmaps.App
import np.com.softwel.swmaps.libs.blue2serial.BluetoothSerial
import np.com.softwel.swmaps.libs.blue2serial.BluetoothSerialListener

class BluetoothDeviceLink : NmeaOutput(), BluetoothSerialListener {

    var listener2: BleDevice? = null
    var serial: BluetoothSerial? = null

    private val readScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

    /**
     * After this, isReady reports false and the next open builds a new serial object.
     */
    override fun reset() {
        serial?.stop()
        serial = null
    }

    override fun getLabel() = prefix

    /**
     * Any exception while checking the connection counts as not ready.
     */
    override fun isReady() = try {
        serial?.isConnected ?: false
    } catch (e: Exception) {
        false
    }

    override fun open() {
        try {

            serial = BluetoothSerial(App.appContext, this)
            serial?.setup()
            // listener2 must be set first. If it is null, the !! throws, and the generic catch
            // below clears serial and rethrows.
            serial?.connect(listener2!!.address2)

        } catch (e: IOException) {
            // Only IOExceptions are reported to the listener before rethrowing; other failures are
            // printed and rethrown.
            listener?.onError(this, e)
            serial = null
            throw e
        } catch (e: Exception) {
            serial = null
            e.printStackTrace()
            throw e
        }
    }

    override fun write(data: ByteArray) {
        try {
            // With no serial this does nothing, and write failures are printed, not thrown.
            serial?.write(data)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBluetoothDeviceConnected(name: String?, address: String?) {
        listener?.onConnected()
    }

    override fun onBluetoothDeviceDisconnected() {
        listener?.onDisconnected(this)
    }

    override fun onBluetoothDisabled() {
        listener?.onError(this, Exception("Bluetooth disabled!"))
    }

    override fun onBluetoothNotSupported() {
        listener?.onError(this, Exception("Bluetooth not supported!"))
    }

    override fun onBluetoothSerialRead(message: ByteArray) {
        buffer.add(message.size)
        // Reads are handled one at a time, in the order they arrive.
        readScope.launch {
            TaskCoroutine(0, this@BluetoothDeviceLink, message).run()
        }
    }

    override fun onBluetoothSerialWrite(message: String) {
        // Not implemented.
    }

    override fun onConnectingBluetoothDevice() {
        // Not implemented.
    }
}
