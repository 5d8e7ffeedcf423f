// Stand-in for the app-bundled Bluetooth serial library (np.com.softwel.swmaps.libs.blue2serial),
// whose source is not in the repository: an RFCOMM serial-port (SPP) link over Android's own
// BluetoothSocket. connect() opens the socket and reads it on its own thread; every chunk read
// goes to the listener.
package np.com.softwel.swmaps.libs.blue2serial

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

@SuppressLint("MissingPermission")
class BluetoothSerial(context: Context, private val listener: BluetoothSerialListener) {
    private val adapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
    private var socket: BluetoothSocket? = null
    private var output: OutputStream? = null

    @Volatile
    var isConnected = false
        private set

    /** Reports a missing or switched-off adapter to the listener. */
    fun setup() {
        val a = adapter
        if (a == null) listener.onBluetoothNotSupported()
        else if (!a.isEnabled) listener.onBluetoothDisabled()
    }

    fun connect(address: String) {
        val a = adapter ?: throw IOException("Bluetooth not supported")
        val device = a.getRemoteDevice(address)
        Thread({
            listener.onConnectingBluetoothDevice()
            try {
                a.cancelDiscovery()
                val s = device.createRfcommSocketToServiceRecord(SPP_UUID)
                socket = s
                s.connect()
                output = s.outputStream
                isConnected = true
                listener.onBluetoothDeviceConnected(device.name, device.address)
                val input = s.inputStream
                val buffer = ByteArray(4096)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    if (count > 0) listener.onBluetoothSerialRead(buffer.copyOf(count))
                }
            } catch (e: IOException) {
                // The socket was closed or the link failed; either way it is over.
            }
            isConnected = false
            closeSocket()
            listener.onBluetoothDeviceDisconnected()
        }, "BluetoothSerial").start()
    }

    @Throws(IOException::class)
    fun write(data: ByteArray) {
        val out = output ?: throw IOException("Not connected")
        out.write(data)
        listener.onBluetoothSerialWrite(String(data, Charsets.US_ASCII))
    }

    fun stop() {
        isConnected = false
        closeSocket()
    }

    private fun closeSocket() {
        try {
            socket?.close()
        } catch (e: IOException) {
            // already closed
        }
        socket = null
        output = null
    }

    companion object {
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
