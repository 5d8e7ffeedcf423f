// Stand-in for the BLESSED BLE library (com.github.weliem:blessed-android, repackaged here as
// np.com.softwel.swmaps.libs.blessed), which no Maven registry serves: one remote device over
// Android's BluetoothGatt. GATT operations are queued and run one at a time, as the stack
// requires; the link is reported as connected once its services are discovered.
package np.com.softwel.swmaps.libs.blessed

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

@SuppressLint("MissingPermission")
class BluetoothPeripheral internal constructor(
    private val context: Context,
    val device: BluetoothDevice,
    private val linkListener: LinkListener,
    private val handler: Handler
) {
    internal interface LinkListener {
        fun connected(peripheral: BluetoothPeripheral)
        fun connectionFailed(peripheral: BluetoothPeripheral, status: HciStatus)
        fun disconnected(peripheral: BluetoothPeripheral, status: HciStatus)
    }

    private var callback: BluetoothPeripheralCallback? = null
    private var gatt: BluetoothGatt? = null
    private var connected = false
    private val commands = ConcurrentLinkedQueue<() -> Boolean>()
    private var commandBusy = false
    private var lastWritten = ByteArray(0)

    val address: String
        get() = device.address

    /** Empty when the name is unknown or may not be read. */
    val name: String
        get() = try {
            device.name ?: ""
        } catch (e: SecurityException) {
            ""
        }

    val services: List<BluetoothGattService>
        get() = gatt?.services ?: emptyList()

    private val bondReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val bonded = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            if (bonded?.address != device.address) return
            if (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR) == BluetoothDevice.BOND_BONDED) {
                handler.post { callback?.onBondingSucceeded(this@BluetoothPeripheral) }
            }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                handler.post { gatt.discoverServices() }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                closeGatt()
                val wasConnected = connected
                connected = false
                if (wasConnected) linkListener.disconnected(this@BluetoothPeripheral, HciStatus.fromValue(status))
                else linkListener.connectionFailed(this@BluetoothPeripheral, HciStatus.fromValue(status))
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect()
                return
            }
            connected = true
            linkListener.connected(this@BluetoothPeripheral)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (Build.VERSION.SDK_INT >= 33) return
            @Suppress("DEPRECATION")
            update(characteristic, characteristic.value ?: ByteArray(0), status)
            completeCommand()
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            update(characteristic, value, status)
            completeCommand()
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (Build.VERSION.SDK_INT >= 33) return
            @Suppress("DEPRECATION")
            update(characteristic, characteristic.value ?: ByteArray(0), BluetoothGatt.GATT_SUCCESS)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            update(characteristic, value, BluetoothGatt.GATT_SUCCESS)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val value = lastWritten
            handler.post { callback?.onCharacteristicWrite(this@BluetoothPeripheral, value, characteristic, GattStatus.fromValue(status)) }
            completeCommand()
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            completeCommand()
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            handler.post { callback?.onMtuChanged(this@BluetoothPeripheral, mtu, GattStatus.fromValue(status)) }
            completeCommand()
        }

        override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
            handler.post {
                callback?.onPhyUpdate(this@BluetoothPeripheral, PhyType.fromValue(txPhy), PhyType.fromValue(rxPhy), GattStatus.fromValue(status))
            }
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            handler.post { callback?.onReadRemoteRssi(this@BluetoothPeripheral, rssi, GattStatus.fromValue(status)) }
            completeCommand()
        }
    }

    private fun update(characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
        val copy = value.copyOf()
        handler.post { callback?.onCharacteristicUpdate(this, copy, characteristic, GattStatus.fromValue(status)) }
    }

    internal fun connect(peripheralCallback: BluetoothPeripheralCallback) {
        callback = peripheralCallback
        ContextCompat.registerReceiver(
            context, bondReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    internal fun cancelConnection() {
        val g = gatt ?: return
        if (connected) {
            g.disconnect()
        } else {
            // Not connected yet: the attempt is dropped and reported as ended by this side.
            closeGatt()
            linkListener.disconnected(this, HciStatus.CONNECTION_TERMINATED_BY_LOCAL_HOST)
        }
    }

    private fun closeGatt() {
        gatt?.close()
        gatt = null
        commands.clear()
        synchronized(this) { commandBusy = false }
        try {
            context.unregisterReceiver(bondReceiver)
        } catch (e: IllegalArgumentException) {
            // not registered
        }
    }

    fun getCharacteristic(serviceUUID: UUID, characteristicUUID: UUID): BluetoothGattCharacteristic? =
        gatt?.getService(serviceUUID)?.getCharacteristic(characteristicUUID)

    fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean =
        enqueue { gatt?.readCharacteristic(characteristic) == true }

    /** Turns notifications (or indications, when the characteristic only indicates) on or off. */
    fun setNotify(characteristic: BluetoothGattCharacteristic, enable: Boolean): Boolean = enqueue {
        val g = gatt ?: return@enqueue false
        if (!g.setCharacteristicNotification(characteristic, enable)) return@enqueue false
        val descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR) ?: return@enqueue false
        val indicate = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY == 0
        val value = when {
            !enable -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            indicate -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            else -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        }
        if (Build.VERSION.SDK_INT >= 33) {
            g.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            descriptor.value = value
            @Suppress("DEPRECATION")
            g.writeDescriptor(descriptor)
        }
    }

    fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: WriteType): Boolean {
        val copy = value.copyOf()
        return enqueue {
            val g = gatt ?: return@enqueue false
            lastWritten = copy
            if (Build.VERSION.SDK_INT >= 33) {
                g.writeCharacteristic(characteristic, copy, writeType.writeType) == BluetoothGatt.GATT_SUCCESS
            } else {
                characteristic.writeType = writeType.writeType
                @Suppress("DEPRECATION")
                characteristic.value = copy
                @Suppress("DEPRECATION")
                g.writeCharacteristic(characteristic)
            }
        }
    }

    fun requestMtu(mtu: Int): Boolean = enqueue { gatt?.requestMtu(mtu) == true }

    fun setPreferredPhy(txPhy: PhyType, rxPhy: PhyType, phyOptions: PhyOptions): Boolean {
        val g = gatt ?: return false
        g.setPreferredPhy(txPhy.mask, rxPhy.mask, phyOptions.value)
        return true
    }

    fun readRemoteRssi(): Boolean = enqueue { gatt?.readRemoteRssi() == true }

    private fun enqueue(command: () -> Boolean): Boolean {
        if (gatt == null) return false
        commands.add(command)
        nextCommand()
        return true
    }

    private fun nextCommand() {
        val command = synchronized(this) {
            if (commandBusy) return
            val next = commands.poll() ?: return
            commandBusy = true
            next
        }
        handler.post {
            // A command the stack refuses never gets its callback, so the queue moves on at once.
            val started = try {
                command()
            } catch (e: Exception) {
                false
            }
            if (!started) completeCommand()
        }
    }

    private fun completeCommand() {
        synchronized(this) { commandBusy = false }
        nextCommand()
    }

    override fun equals(other: Any?): Boolean = other is BluetoothPeripheral && other.address == address

    override fun hashCode(): Int = address.hashCode()

    companion object {
        private val CCC_DESCRIPTOR: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
