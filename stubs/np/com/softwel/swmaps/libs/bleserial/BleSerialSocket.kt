// Stand-in for the app-bundled BLE serial library (np.com.softwel.swmaps.libs.bleserial), whose
// source is not in the repository: a serial link over a BLE UART service (Nordic UART, or the
// FFE0/FFE1 service of HM-10 style modules), run on the BLESSED stand-in. Received bytes and the
// battery level come from notifications; writes are split to the negotiated MTU.
package np.com.softwel.swmaps.libs.bleserial

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Handler
import android.os.Looper
import np.com.softwel.swmaps.libs.blessed.BluetoothCentralManager
import np.com.softwel.swmaps.libs.blessed.BluetoothCentralManagerCallback
import np.com.softwel.swmaps.libs.blessed.BluetoothPeripheral
import np.com.softwel.swmaps.libs.blessed.BluetoothPeripheralCallback
import np.com.softwel.swmaps.libs.blessed.GattStatus
import np.com.softwel.swmaps.libs.blessed.HciStatus
import np.com.softwel.swmaps.libs.blessed.WriteType
import java.io.IOException
import java.util.UUID

class BleSerialSocket(private val context: Context, private val device: BluetoothDevice) {
    private var central: BluetoothCentralManager? = null
    private var peripheral: BluetoothPeripheral? = null
    private var listener: BleSerialListener? = null
    private var rx: BluetoothGattCharacteristic? = null
    private var mtu = 23

    @Volatile
    var isConnected = false
        private set

    private val centralCallback = object : BluetoothCentralManagerCallback() {
        override fun onConnectedPeripheral(peripheral: BluetoothPeripheral) {
            val nus = peripheral.getCharacteristic(NUS_SERVICE, NUS_TX)
            val tx = nus ?: peripheral.getCharacteristic(HM_SERVICE, HM_DATA)
            rx = if (nus != null) peripheral.getCharacteristic(NUS_SERVICE, NUS_RX) else tx
            if (tx == null || rx == null) {
                listener?.onSerialConnectError(IOException("No serial service on the device"))
                central?.cancelConnection(peripheral)
                return
            }
            peripheral.requestMtu(247)
            peripheral.setNotify(tx, true)
            peripheral.getCharacteristic(BATTERY_SERVICE, BATTERY_LEVEL)?.let {
                peripheral.setNotify(it, true)
                peripheral.readCharacteristic(it)
            }
            isConnected = true
            listener?.onSerialConnect()
        }

        override fun onConnectionFailed(peripheral: BluetoothPeripheral, status: HciStatus) {
            listener?.onSerialConnectError(IOException("Connection failed ($status)"))
        }

        override fun onDisconnectedPeripheral(peripheral: BluetoothPeripheral, status: HciStatus) {
            // A link dropped by disconnect() was already marked closed and is not an error.
            if (isConnected) {
                isConnected = false
                listener?.onSerialIoError(IOException("Connection lost ($status)"))
            }
        }
    }

    private val peripheralCallback = object : BluetoothPeripheralCallback() {
        override fun onCharacteristicUpdate(
            peripheral: BluetoothPeripheral, value: ByteArray, characteristic: BluetoothGattCharacteristic, status: GattStatus
        ) {
            if (status != GattStatus.SUCCESS) return
            when (characteristic.uuid) {
                BATTERY_LEVEL -> if (value.isNotEmpty()) listener?.onBatteryRead(value[0])
                NUS_TX, HM_DATA -> if (value.isNotEmpty()) listener?.onSerialRead(value)
            }
        }

        override fun onMtuChanged(peripheral: BluetoothPeripheral, mtu: Int, status: GattStatus) {
            if (status == GattStatus.SUCCESS) this@BleSerialSocket.mtu = mtu
        }
    }

    fun connect(listener: BleSerialListener) {
        this.listener = listener
        val manager = BluetoothCentralManager(context, centralCallback, Handler(Looper.getMainLooper()))
        central = manager
        val p = manager.getPeripheral(device.address)
        peripheral = p
        manager.connectPeripheral(p, peripheralCallback)
    }

    fun disconnect() {
        isConnected = false
        val p = peripheral ?: return
        central?.cancelConnection(p)
        peripheral = null
    }

    @Throws(IOException::class)
    fun write(data: ByteArray) {
        val p = peripheral
        val c = rx
        if (!isConnected || p == null || c == null) throw IOException("Not connected")
        val type = if (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) WriteType.WITHOUT_RESPONSE
        else WriteType.WITH_RESPONSE
        val size = (mtu - 3).coerceAtLeast(20)
        var offset = 0
        while (offset < data.size) {
            val end = minOf(offset + size, data.size)
            p.writeCharacteristic(c, data.copyOfRange(offset, end), type)
            offset = end
        }
    }

    companion object {
        private val NUS_SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        private val NUS_RX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        private val NUS_TX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        private val HM_SERVICE: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        private val HM_DATA: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        private val BATTERY_SERVICE: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        private val BATTERY_LEVEL: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
    }
}
