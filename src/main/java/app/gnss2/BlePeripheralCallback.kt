/*
 * Routes Bluetooth central-manager events to one of two owners chosen by an integer kind. Scan
 * events update a BleScanHost's scanning state and discovered list, while connection events drive
 * a BleSession's connected flag, its connection listener and the settings read. The owner is cast
 * on every event, so it must match the kind given at construction or a ClassCastException follows.
 * Events whose kind has no branch go to the base callback, except discovery, which is dropped.
 */
package app.gnss2

import android.annotation.SuppressLint
import android.bluetooth.le.ScanResult
import android.util.Log
import app.gnss.GnssManager
import app.ble.BleSession
import np.com.softwel.swmaps.libs.blessed.BluetoothCentralManagerCallback
import np.com.softwel.swmaps.libs.blessed.BluetoothPeripheral
import np.com.softwel.swmaps.libs.blessed.HciStatus

//------------------------------------------------------------------------------ BluetoothCentralManagerCallback
class BlePeripheralCallback(val owner: Any, val kind: Int) : BluetoothCentralManagerCallback() {

    /**
     * kind picks the owner type: 0 serves a BleScanHost for scanning, 1 a BleSession for
     * the connection; other kinds fall through to the base callback.
     */
    override fun onBluetoothAdapterStateChanged(state: Int) {
        when (kind) {
            0 -> {
                val r = owner as BleScanHost
                // The base handling runs first, so the posted flag reflects the central's scanning
                // state after the adapter change.
                super.onBluetoothAdapterStateChanged(state)
                r.scanningLiveData.postValue(r.central.isScanning)
            }
            else -> super.onBluetoothAdapterStateChanged(state)
        }
    }
    override fun onConnectedPeripheral(peripheral: BluetoothPeripheral) {
        when (kind) {
            1 -> {
                val r = owner as BleSession
                // A 512-byte MTU is requested before the connection is reported; the peripheral
                // may grant a smaller one.
                peripheral.requestMtu(512)
                r.connection?.run {
                    listener?.onConnected()
                    // Without a known antenna height, the rover is sent 0.0.
                    val antennaHeight = GnssManager.antennaHeight.value ?: 0.0
                    setRoverAntennaHeight(antennaHeight)

                }
                r.connected = true
                Log.i("SWBLE", "Connected!")
                r.readSettings()
            }
            else -> super.onConnectedPeripheral(peripheral)
        }
    }
    override fun onDisconnectedPeripheral(peripheral: BluetoothPeripheral, status: HciStatus) {
        when (kind) {
            1 -> {
                val r = owner as BleSession
                Log.i("SWBLE", "Disconnected!")
                // The flag is cleared before the listener hears of it, so a listener that checks
                // the session already sees it disconnected.
                r.connected = false
                r.connection?.run {
                    listener?.onDisconnected(this)
                }
            }
            else -> super.onDisconnectedPeripheral(peripheral, status)
        }
    }
    override fun onConnectionFailed(peripheral: BluetoothPeripheral, status: HciStatus) {
        when (kind) {
            1 -> {
                val r = owner as BleSession
                Log.i("SWBLE", "Connection Failed!")
                // A failed attempt leaves the connected flag unchanged and reports an error to the
                // listener instead of a disconnect.
                r.connection?.run {
                    listener?.onError(this, Exception("Bluetooth Connection Failed"))
                }
            }
            else -> super.onConnectionFailed(peripheral, status)
        }
    }
    @SuppressLint("MissingPermission")
    override fun onDiscoveredPeripheral(peripheral: BluetoothPeripheral, scanResult: ScanResult) {
        when (kind) {
            0 -> {
                val r = owner as BleScanHost
                // discovered must be backed by an ArrayList, since it is cast so it can be
                // appended to.
                val _list = r.discovered as ArrayList<BluetoothPeripheral>
                // Unnamed peripherals and ones already listed are skipped, so each device appears
                // once and onChanged fires only for a new entry.
                if (peripheral.name.isNotBlank() && !_list.contains(peripheral)) {
                    // For names containing SWGNSS, the UUID of every service the peripheral
                    // currently lists is logged.
                    if(peripheral.name.contains("SWGNSS")) {
                        val services =  peripheral.services
                        for(service in services) {
                            Log.e("SERVICE", service.uuid.toString())
                        }
                    }
                    _list.add(peripheral)
                    r.onChanged()
                }
            }

        }
    }

}
