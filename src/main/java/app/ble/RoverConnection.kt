/*
 * Exposes a BleSession as an NmeaOutput stream. Construction links the session back to this
 * object, so GattCallback can reach its listener and buffer. open connects, write splits bytes
 * into mtu-sized packets for the session queue, and reset drops the peripheral. Antenna height
 * commands go straight to the command characteristic.
 */
package app.ble

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.callbacks.UnitFormatter
import app.context.ProjectHelper
import app.gnss2.BleDevice
import app.gnss2.NmeaOutput
import np.com.softwel.swmaps.libs.blessed.WriteType
import android.util.Log

class RoverConnection(val device: BleDevice) : NmeaOutput() {

    val session = BleSession(device)

    init {
        prefix = device.displayName
        session.connection = this
    }

    /**
     * A blank label is filled from the device name; on Android 12 and later this needs
     * BLUETOOTH_CONNECT granted, and any exception leaves the label empty.
     */
    override fun getLabel():String {
        if (prefix.isNotBlank()) {
            return prefix
        } else {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(
                            ProjectHelper.getAppContext(),
                            Manifest.permission.BLUETOOTH_CONNECT
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        prefix = device.displayName
                    }
                } else {
                    prefix = device.displayName
                }

            } catch (e: Exception) {
                e.printStackTrace()
                prefix = ""
            }
            return prefix
        }
    }

    override fun isReady(): Boolean {
        return session.connected
    }

    override fun open() {

        session.centralManager.let {
            val blm = it;
            session.peripheral = blm!!.getPeripheral(session.device.device.address)
            blm.connectPeripheral(session.peripheral!!, session.callback)
        }
    }

    /**
     * With peripheral cleared, the session's lookups and writes return early until open runs
     * again.
     */
    override fun reset() {
        session.let {
            val blm = it;
            if (it.peripheral != null) {
                blm!!.centralManager.cancelConnection(it.peripheral!!)
                it.peripheral = null
            }
        }
    }

    /**
     * Example: mtu 23 gives 18-byte packets, so 40 bytes become 18, 18 and 4. More than 500 queued
     * packets are discarded before adding. With mtu 5 or less the size check never matches and all
     * data forms one packet.
     */
    override fun write(data: ByteArray) {
        synchronized(session.writeQueue) {
            if (session.writeQueue.size > 500) {
                session.writeQueue.clear()
            }

            // Split the data into packets of (mtu - 5) bytes
            val out = mutableListOf<Byte>()
            for (b in data) {
                out.add(b)
                if (out.size == session.mtu - 5) {
                    session.writeQueue.add(out.toByteArray())
                    out.clear()
                }
            }

            if (out.isNotEmpty()) {
                session.writeQueue.add(out.toByteArray())
            }
        }

        // Only the first write of a burst starts the chain; later packets are sent from the write
        // callback.
        if (!session.writeInProgress) {
            session.writeNextPacket()
        }
    }

    fun setRoverAntennaHeight(d: Double) {
        val cmd = "##SET|roverAntHt|" + UnitFormatter.threeDecimalFormat.format(d)
        Log.i("SWBLE", "Write command: $cmd")
        val c = session.findCharacteristic("7e400001-b5a3-f393-e0a9-e50e24dcca9e", "7e400002-b5a3-f393-e0a9-e50e24dcca9e") ?: return
        val p = session.peripheral ?: return

        // Written with response directly to the characteristic, not through writeQueue.
        val data = "${cmd.trim()}\r\n".toByteArray(Charsets.US_ASCII)

        try {
            p.writeCharacteristic(c, data, WriteType.WITH_RESPONSE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
