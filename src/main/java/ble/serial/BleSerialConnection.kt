/*
 * Adapts a Bluetooth LE serial socket to NmeaOutput. open() creates a fresh socket with this
 * object as its callback target, and the onSerial* and battery callbacks forward connection, data
 * and errors to the inherited listener; isReady() holds only while that socket is connected.
 */
package ble.serial

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.context.ProjectHelper
import app.gnss2.BleDevice
import app.gnss2.NmeaOutput
import java.io.IOException
import np.com.softwel.swmaps.libs.bleserial.BleSerialListener
import np.com.softwel.swmaps.libs.bleserial.BleSerialSocket

@SuppressLint("MissingPermission")
class BleSerialConnection(val deviceInfo: BleDevice) : NmeaOutput(), BleSerialListener {
    private var socket: BleSerialSocket? = null

    init {
        prefix = deviceInfo.displayName
    }

    /**
     * Returns the cached prefix when set; otherwise retries the display name, leaving it blank if
     * permission is missing and clearing it on any exception.
     */
    override fun getLabel(): String {
            if(prefix.isNotBlank()) return prefix
            try {
                // Reading the device name needs BLUETOOTH_CONNECT on Android 12+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(ProjectHelper.getAppContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
                        prefix = deviceInfo.displayName
                } else prefix = deviceInfo.displayName
            } catch (e: Exception) {
                e.printStackTrace()
                prefix = ""
            }
            return prefix
        }

    override fun isReady(): Boolean = socket?.isConnected ?: false

    /**
     * onDisconnected fires only if a live connection existed; the socket is dropped regardless, so
     * isReady() turns false.
     */
    override fun reset() {
        if (socket?.isConnected == true) {
            socket?.disconnect()
            listener?.onDisconnected(this@BleSerialConnection)
        }
        socket = null
    }

    @Throws(IOException::class)
    override fun open() {
        try {
            if (socket?.isConnected == true)
                socket?.disconnect()
            socket = BleSerialSocket(ProjectHelper.getAppContext(), deviceInfo.device)
            socket?.connect(this)
        }catch (e: IOException){
            listener?.onError(this, e)
            throw e
        }
    }

    /**
     * With no socket the data is silently dropped, and write failures are only printed, never
     * thrown.
     */
    override fun write(data: ByteArray) {
        try {
            socket?.write(data)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onSerialConnect() {
        listener?.onConnected()
    }

    override fun onSerialConnectError(e: java.lang.Exception) {
        listener?.onError(this, e)
    }

    override fun onSerialRead(data: ByteArray) {
        // The chunk's byte count goes to the inherited buffer before the raw bytes reach the
        // listener.
        buffer.add(data.size)
        listener?.onData(data)
    }

    override fun onSerialIoError(e: java.lang.Exception) {
        listener?.onError(this, e)
    }

    override fun onBatteryRead(battery: Byte) {
        listener?.onBatteryLevel(battery)
    }
}
