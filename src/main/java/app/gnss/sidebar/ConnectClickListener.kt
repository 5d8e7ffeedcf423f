/*
 * Handles the GNSS connection sidebar's buttons, with the button picked by the type code given at
 * construction. The connect button toggles. With no connection, it turns the selected list label
 * into an NmeaOutput: BLE, classic Bluetooth or USB, chosen by the selected connection mode. It
 * then saves preferences and connection records, starts the connection service and hands the
 * stream to GnssManager. With any connection state, it stops the connection instead. Other codes
 * close the sidebar, open the instrument model sheet, or rebuild the device list and toggle a BLE
 * scan. All of these read their state from the fragment passed in.
 */
package app.gnss.sidebar

import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import app.ble.RoverConnection
import app.callbacks.SidebarFragment
import app.context.ProjectHelper
import app.database.gnss.AppDatabaseHolder
import app.database.gnss.GnssInstrumentConnectionRecord
import app.gnss.GnssManager
import app.gnss2.ConnectionMode
import app.gnss2.ConnectionState
import app.gnss2.NmeaOutput
import app.instrument.InstrumentModelSheet
import app.sync.BluetoothDeviceLink
import app.tasks.UsbSerialConnection
import ble.serial.BleSerialConnection
import instrument.connection.InstrumentConnectionLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.gnss.services.GnssConnectionService

/**
 * Each button gets its own instance. The type decides the branch in onClick, and a value that
 * matches none of the first three codes falls to the refresh branch.
 */
class ConnectClickListener(
    private val fragment: GnssConnectionSidebarFragment,
    private val type: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (type) {
            // Any BLE scan is stopped and reported as off through the scanner's LiveData before
            // the connect-or-disconnect decision is made.
            BUTTON_CONNECT -> {
                val scanner = fragment.scanner
                scanner.central.stopScan()
                scanner.scanningLiveData.postValue(false)
                // Only NotConnected leads to a connect attempt. Any other state, Connecting
                // included, turns this tap into a disconnect.
                val isDisconnected = GnssManager.connectionState.value == ConnectionState.NotConnected
                if (isDisconnected) {
                    // If the fragment's binding is null, the connect attempt does nothing.
                    fragment.binding?.let { binding ->
                        val selectedId = fragment.instrumentListAdapter.selectedId
                        // The selected label is found by matching describe() against the adapter's
                        // selectedId. If no label matches, or the mode's device is missing, stream
                        // stays null and the select-a-device toast is shown.
                        val stream: NmeaOutput? =
                            (fragment.instrumentListAdapter.items.find {
                                (it as InstrumentConnectionLabel).describe() == selectedId
                            } as InstrumentConnectionLabel?)?.let { label ->
                                val usbDevice = label.usbDevice
                                val bluetoothDevice = label.bluetoothDevice
                                val connectionMode = fragment.getSelectedConnectionMode()

                                // When no model is chosen in GnssManager, the first model from
                                // ProjectHelper is used; first() throws if that list is empty.
                                val instrumentModel =
                                    GnssManager.instrumentModel.value
                                        ?: ProjectHelper.getInstrumentModels().first()

                                // The model id, the connection mode code and the label are saved
                                // under the LAST_INSTRUMENT_* keys, each in its own edit block.
                                ProjectHelper.getPreferences().edit {
                                    putInt("LAST_INSTRUMENT_MODEL_ID", instrumentModel.id)
                                }
                                ProjectHelper.getPreferences().edit {
                                    putString("LAST_INSTRUMENT_CONN_MODE", fragment.getSelectedConnectionMode().code)
                                }
                                ProjectHelper.getPreferences().edit {
                                    putString("LAST_INSTRUMENT_NAME", label.describe())
                                }

                                val usb = (connectionMode == ConnectionMode.USB)
                                // Labels without a USB device get index -1, so this first record
                                // keys Bluetooth and BLE devices as (label, -1).
                                val index = usbDevice?.interfaceIndex ?: -1
                                // Earlier records for this label and index are deleted before a
                                // fresh record with id 0 is added.
                                AppDatabaseHolder.database
                                    .gnssInstrumentConnectionRecordDao()
                                    .deleteBy(label.describe(), index)

                                val record = GnssInstrumentConnectionRecord(
                                    0,
                                    label.describe(),
                                    usb,
                                    index,
                                    ProjectHelper.getSelectedInstrument().instrumentName
                                )
                                AppDatabaseHolder.database
                                    .gnssInstrumentConnectionRecordDao()
                                    .add(record)

                                // The connection mode and the presence of the matching device on
                                // the label together pick the stream class. For example, USB mode
                                // with a null usbDevice reaches else and yields null.
                                when {
                                    connectionMode == ConnectionMode.BLE && bluetoothDevice != null -> {
                                        val selectedInstrument = ProjectHelper.getSelectedInstrument()
                                        // One fixed instrument name selects RoverConnection. Any
                                        // other selected instrument uses BleSerialConnection over
                                        // BLE.
                                        if (selectedInstrument.instrumentName == "SW Maps GNSS")
                                            RoverConnection(bluetoothDevice)
                                        else
                                            BleSerialConnection(bluetoothDevice)
                                    }

                                    connectionMode == ConnectionMode.Bluetooth && bluetoothDevice != null -> {
                                        val serial = BluetoothDeviceLink()
                                        serial.listener2 = bluetoothDevice
                                        // The Bluetooth display name becomes the prefix only when
                                        // hasAllPermissions() is true; otherwise address2 is used.
                                        val prefix = if (ProjectHelper.hasAllPermissions()) {
                                            bluetoothDevice.displayName
                                        } else {
                                            bluetoothDevice.address2
                                        }
                                        serial.prefix = prefix
                                        serial
                                    }

                                    connectionMode == ConnectionMode.USB && usbDevice != null -> {
                                        // The spinner text is parsed as the baud rate, so "115200"
                                        // gives 115200; toInt() throws on non-numeric text. The
                                        // value is also saved as LAST_BAUD_RATE.
                                        val baudRate = binding.spnBaudRate.selectedItem.toString().toInt()
                                        ProjectHelper.getPreferences().edit {
                                            putInt("LAST_BAUD_RATE", baudRate)
                                        }
                                        UsbSerialConnection(usbDevice, baudRate)
                                    }

                                    else -> {
                                        null
                                    }
                                }
                            }

                        if (stream != null) {
                            // Empty or non-numeric height text becomes 0.0 ("1.5" gives 1.5, ""
                            // gives 0.0). A zero height is still posted but also shows the
                            // height-not-set toast.
                            val antennaHeight =
                                binding.txtInstrumentHeight.text.toString().toDoubleOrNull() ?: 0.0
                            GnssManager.antennaHeight.postValue(antennaHeight)
                            if (antennaHeight == 0.0) {
                                Toast.makeText(
                                    fragment.requireContext(),
                                    R.string.instrument_height_not_set,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            // The raw-record checkbox state is stored in
                            // GnssManager.reconnectPending before connecting.
                            val keepRunning = binding.chkRecordRaw.isChecked
                            GnssManager.reconnectPending = keepRunning

                            // A second record is built from the stream itself: getLabel() as the
                            // name, the current model's name (or empty), isUsb from the stream's
                            // class, and index 0 for non-USB streams.
                            val updatedRecord = GnssInstrumentConnectionRecord(
                                deviceName = stream.getLabel(),
                                instrumentName = GnssManager.instrumentModel.value?.instrumentName ?: "",
                                isUsb = stream is UsbSerialConnection,
                                id = 0,
                                interfaceIndex = (stream as? UsbSerialConnection)?.deviceInterface?.interfaceIndex ?: 0
                            )

                            // Deleting by the same label and index as updatedRecord means the add
                            // below replaces any matching row.
                            AppDatabaseHolder.database
                                .gnssInstrumentConnectionRecordDao()
                                .deleteBy(
                                    deviceName = stream.getLabel(),
                                    index = (stream as? UsbSerialConnection)?.deviceInterface?.interfaceIndex ?: 0
                                )

                            AppDatabaseHolder.database
                                .gnssInstrumentConnectionRecordDao()
                                .add(updatedRecord)

                            // The state is set synchronously, not posted, so it already reads
                            // Connecting when the service starts and startConnection runs. That is
                            // valid because click callbacks run on the main thread.
                            GnssManager.connectionState.value = ConnectionState.Connecting

                            // The service is started only if it is not already running. From
                            // Android O onward, it must be started as a foreground service.
                            if (!GnssConnectionService.running) {
                                val context = fragment.requireContext()
                                val intent = Intent(context, GnssConnectionService::class.java)
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    ContextCompat.startForegroundService(fragment.requireActivity(), intent)
                                } else {
                                    fragment.requireActivity().startService(intent)
                                }
                            }
                            // The stream is handed to GnssManager only after the service start has
                            // been requested.
                            GnssManager.startConnection(stream)
                        } else {
                            Toast.makeText(fragment.requireContext(), R.string.please_select_a_device, Toast.LENGTH_SHORT)
                                .show()
                        }

                    }
                } else {
                    // stopConnection runs asynchronously on Dispatchers.IO, and the
                    // hasActiveConnection() check below does not wait for it.
                    CoroutineScope(Dispatchers.IO).launch {
                        GnssManager.stopConnection()
                    }
                    // The connection service is stopped only when GnssManager reports no active
                    // connection.
                    if (!GnssManager.hasActiveConnection()) {
                        val context = fragment.requireContext()
                        val intent = Intent(context, GnssConnectionService::class.java)
                        fragment.requireActivity().stopService(intent)
                    }
                }
            }

            BUTTON_CLOSE_SIDEBAR -> {
                // The fragment is cast to SidebarFragment. The sidebar closes only when a listener
                // is attached, and that listener must be a MainActivity.
                val fragment = fragment as SidebarFragment
                fragment.listener?.let {
                    val activity = it as MainActivity
                    activity.closeSidebarFragment(true)
                }
            }

            // The sheet receives the current connection mode as busType and the fragment as its
            // listener, and is shown on the parent fragment manager.
            BUTTON_OPEN_INSTRUMENT_DIALOG -> {
                val connectionMode = fragment.getSelectedConnectionMode()
                val dialog = InstrumentModelSheet().apply {
                    listener = fragment
                    busType = connectionMode
                }
                val fragmentManager = fragment.parentFragmentManager
                dialog.show(fragmentManager, dialog.tag)
            }

            else -> {
                // This branch handles BUTTON_REFRESH and any unmatched code. The list is rebuilt
                // in every mode, but a scan is toggled only in BLE mode.
                fragment.refreshInstrumentList()
                val scanner = fragment.scanner
                if (fragment.getSelectedConnectionMode() == ConnectionMode.BLE) {
                    // Exceptions from ensureBluetoothEnabled or from scanning are caught and only
                    // printed.
                    try {
                        fragment.ensureBluetoothEnabled()
                        val current = scanner.scanningLiveData.value

                        // Only an explicit false starts a scan, after clearing discovered devices
                        // and refreshing the list. Both null and true stop scanning instead.
                        if (current == false) {
                            scanner.discovered.clear()
                            fragment.refreshInstrumentList()
                            scanner.startScan()
                        } else {
                            scanner.central.stopScan()
                            scanner.scanningLiveData.postValue(false)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * These are the type codes for the constructor; BUTTON_REFRESH has no branch of its own and is
     * handled by else.
     */
    companion object {

        const val BUTTON_CLOSE_SIDEBAR = 1
        const val BUTTON_CONNECT = 0
        const val BUTTON_REFRESH = 3
        const val BUTTON_OPEN_INSTRUMENT_DIALOG = 2
    }
}
