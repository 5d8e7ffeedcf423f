/*
 * Wraps a Bluetooth device together with a caller-supplied name, and resolves a display name that
 * prefers that given name over the system device name, checking the runtime connect permission on
 * Android 12 and later before reading it.
 */
package app.gnss2

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import np.com.softwel.swmaps.App

@SuppressLint("MissingPermission")
class BleDevice(
    val device: BluetoothDevice,
    val givenName: String
) {
    val displayName: String
        get(){
            val realName = givenName
            if(realName.isNotBlank())
                return realName
            // A missing BLUETOOTH_CONNECT grant on API 31 and above, or any exception while
            // reading, yields an empty string rather than a name.
            return try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(
                            App.appContext,
                            Manifest.permission.BLUETOOTH_CONNECT
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        device.name
                    } else {
                        // No permission to get name; return a fallback
                        ""
                    }
                } else {
                    device.name
                }
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        }
    val address2: String
        get(){
            return device.address
        }
}
