/*
 * Receives GATT events for one BleSession and turns them into session state. After bonding it asks
 * for a 512-byte MTU and coded PHY, then starts readSettings. Value updates are matched by UUID
 * string and either stored in owner.status or passed on as stream data. Each finished write to the
 * data characteristic pulls the next queued packet.
 */
package app.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log
import np.com.softwel.swmaps.libs.blessed.BluetoothPeripheral
import np.com.softwel.swmaps.libs.blessed.BluetoothPeripheralCallback
import np.com.softwel.swmaps.libs.blessed.GattStatus
import np.com.softwel.swmaps.libs.blessed.PhyOptions
import np.com.softwel.swmaps.libs.blessed.PhyType
import app.util.DisplayScale
import java.io.IOException

class GattCallback(val owner: BleSession) : BluetoothPeripheralCallback() {

    /**
     * Limits the extra MTU request in onMtuChanged to one per bonding; cleared in
     * onBondingSucceeded.
     */
    private var mtuRetried = false

    /**
     * Forwards only the battery level; the other status fields are just stored in owner.status.
     * Example: batteryLevel 85 is sent as byte 85.
     */
    fun sendStatus() {
        owner.connection?.listener?.onBatteryLevel(owner.status.batteryLevel.toByte())
    }

    override fun onBondingSucceeded(peripheral: BluetoothPeripheral) {
        super.onBondingSucceeded(peripheral)

        mtuRetried = false
        peripheral.requestMtu(512)
        peripheral.setPreferredPhy(PhyType.LE_CODED, PhyType.LE_CODED, PhyOptions.S2);

        owner.readSettings()
    }

    override fun onCharacteristicUpdate(
        peripheral: BluetoothPeripheral,
        value: ByteArray,
        characteristic: BluetoothGattCharacteristic,
        status: GattStatus
    ) {
        super.onCharacteristicUpdate(peripheral, value, characteristic, status)

        // UUID.toString yields lowercase text, which is why every case is written in lowercase.
        when (characteristic.uuid.toString()) {

            "030e3495-2521-4da8-0003-d9ae95916f37" -> {
                owner.status.serialNum = String(value, Charsets.UTF_8)
                sendStatus()
            }

            "030e3495-2521-4da8-0002-d9ae95916f37" -> {
                if (value.isNotEmpty())
                    // An empty value keeps the previous ntripVersion, but sendStatus still runs.
                    owner.status.ntripVersion = value[0]
                sendStatus()
            }

            "030e3495-2521-4da8-0004-d9ae95916f37" -> {
                // Text that does not parse as a number leaves elevationCutoff null.
                owner.status.elevationCutoff = String(value, Charsets.UTF_8).toDoubleOrNull()
                sendStatus()
            }

            "030e3495-2521-4da8-0006-d9ae95916f37" -> {
                owner.status.sortMode = DisplayScale.parse(value)
                sendStatus()

            }

            "030e3495-2521-4da8-0005-d9ae95916f37" -> {
                // Stored without calling sendStatus, unlike the neighbouring cases.
                owner.status.unitScale = DisplayScale.parse(value)
            }

            "030e3495-2521-4da8-0007-d9ae95916f37" -> {
                owner.status.coordDispMode = DisplayScale.parse(value)
                sendStatus()
            }

            "00002a19-0000-1000-8000-00805f9b34fb" -> {
                // An empty value ends the whole callback; otherwise the first byte is stored and
                // an RSSI read is queued, whose result arrives in onReadRemoteRssi.
                if (value.isEmpty()) return
                owner.status.batteryLevel = value[0].toInt()
                peripheral.readRemoteRssi()
                sendStatus()
            }

            "7e400003-b5a3-f393-e0a9-e50e24dcca9e" -> {
                if (owner.connection != null) {
                    val msg = String(value, Charsets.US_ASCII)
                    Log.e("SWBLE", "CMD Received: $msg")
                }
            }

            "6e400003-b5a3-f393-e0a9-e50e24dcca9e" -> {
                // Incoming stream data is counted in buffer and passed to the listener only while
                // a connection is attached; otherwise it is dropped.
                owner.connection?.let {
                    it.buffer.add(value.size)
                    it.listener?.onData(value)
                }
            }

        }
    }


    override fun onCharacteristicWrite(
        peripheral: BluetoothPeripheral,
        value: ByteArray,
        characteristic: BluetoothGattCharacteristic,
        status: GattStatus
    ) {

        // A failed write is reported to the listener, and the write queue still advances.
        if (status != GattStatus.SUCCESS) {
            Log.i("SWBLE", "Write failed")
            val conn = owner.connection
            if (conn != null) {
                conn.listener?.onError(conn, IOException("write failed"))
            }
        } else {
            Log.i("SWBLE", "Write success")
        }

        // A finished data packet triggers the next one in the queue
        if (characteristic.uuid == owner.findCharacteristic(
                "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                "6e400002-b5a3-f393-e0a9-e50e24dcca9e"
            )?.uuid
        ) {
            // Reached only when the lookup found the data characteristic; with no peripheral the
            // lookup yields null, the UUIDs differ and the chain stops.
            owner.writeNextPacket()
        }

    }

    override fun onMtuChanged(peripheral: BluetoothPeripheral, mtu: Int, status: GattStatus) {
        super.onMtuChanged(peripheral, mtu, status)
        Log.i("MTU", "MTU Changed to " + mtu)
        owner.mtu = mtu

        // Example: a first result of 247 is below 500, so 512 is requested once more; a second 247
        // is kept, since mtuRetried is now true.
        if (mtu < 500 && !mtuRetried) {
            mtuRetried = true
            peripheral.requestMtu(512)
        }

    }

    override fun onPhyUpdate(
        peripheral: BluetoothPeripheral,
        txPhy: PhyType,
        rxPhy: PhyType,
        status: GattStatus
    ) {
        super.onPhyUpdate(peripheral, txPhy, rxPhy, status)
        Log.e("BLE", "BLE PHY Update " + txPhy)
    }


    override fun onReadRemoteRssi(peripheral: BluetoothPeripheral, rssi: Int, status: GattStatus) {
        Log.e("RSSI", rssi.toString())
        super.onReadRemoteRssi(peripheral, rssi, status)
    }


}
