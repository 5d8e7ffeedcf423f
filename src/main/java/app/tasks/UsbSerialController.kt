/*
 * Manages one USB serial link. connect stores the device and interface, then opens the device at
 * once if permission is held; otherwise it asks UsbManager, and the answer reaches the
 * UsbPermissionReceiver registered at construction. openSerialPort builds a UsbSerialDevice on
 * that connection with 8N1 framing, no flow control and the given baud rate, and passes non-empty
 * reads to onData. disconnect closes and clears the port and connection, unregisters the receiver
 * and fires onDisconnected. The owner assigns the three callbacks, which do nothing by default.
 */
package app.tasks

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.felhr.usbserial.UsbSerialDevice
import com.felhr.usbserial.UsbSerialInterface

/**
 * Both the permission PendingIntent and the receiver's filter use this action, so replies reach
 * permissionReceiver.
 */
const val ACTION_USB_PERMISSION = "np.com.softwel.swmaps.USB_PERMISSION"

class UsbSerialController(
    val context: Context,
    val baudRate: Int
) {
    val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    var device: UsbDevice? = null
    var deviceInterface: UsbDeviceInterface? = null
    var connection: UsbDeviceConnection? = null
    var serialDevice: UsbSerialDevice? = null
    /**
     * connect copies this from the device interface, and openSerialPort proceeds only while the
     * two agree.
     */
    var interfaceIndex = 0

    // Callbacks
    var onConnected: () -> Unit = {}
    var onDisconnected: () -> Unit = {}
    var onData: (ByteArray) -> Unit = {}

    // Internal Callback for the library
    val readCallback = UsbSerialInterface.UsbReadCallback { buffer ->
        if (buffer != null && buffer.isNotEmpty()) {
            onData(buffer)
        }
    }

    // Receives USB permission results and detach events
    val permissionReceiver = UsbPermissionReceiver(this)

    init {
        val filter = IntentFilter(ACTION_USB_PERMISSION).apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction("permission")
            addAction(ACTION_USB_PERMISSION)
        }
        // The receiver listens from construction until disconnect unregisters it.
        ContextCompat.registerReceiver(
            context,
            permissionReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    fun connect(tempDeviceInterface: UsbDeviceInterface) {
        deviceInterface = tempDeviceInterface
        device = tempDeviceInterface.device
        interfaceIndex = tempDeviceInterface.interfaceIndex
        val deviceName = device?.productName ?: device?.deviceName
        Log.e("USB", "Loading Device $deviceName, Interface $interfaceIndex")

        val deviceVendorId: Int? = device?.vendorId
        val deviceProductId: Int? = device?.productId

        // Devices with this vendor ID and product IDs 1 to 3 are refused: the device is cleared
        // and connect returns without asking permission.
        if (deviceVendorId == 7531 && (deviceProductId == 1 || deviceProductId == 2 || deviceProductId == 3)) {
            connection = null
            device = null
            Log.e("USB", "Incorrect Device ID VID: $deviceVendorId PID: $deviceProductId")
            return
        }

        // A device interface holding no device also ends connect here.
        val dev = device ?: return

        if (usbManager.hasPermission(dev)) {
            connection = usbManager.openDevice(dev)
            openSerialPort()
            onConnected()
        } else {
            // From Android 12 (API 31) a PendingIntent must state its mutability, so
            // FLAG_IMMUTABLE is added there.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
            val intent = Intent(ACTION_USB_PERMISSION)
            // The grant or refusal arrives in permissionReceiver, which opens the port on a grant.
            val permissionIntent = PendingIntent.getBroadcast(context, 0, intent, flags)
            usbManager.requestPermission(dev, permissionIntent)
        }
    }

    fun openSerialPort() {
        // An existing serialDevice is left as is, and device, interface and connection must all be
        // set, so repeated calls build at most one port.
        if (serialDevice == null &&
            deviceInterface != null &&
            device != null &&
            connection != null &&
            interfaceIndex == deviceInterface?.interfaceIndex) {

            serialDevice = UsbSerialDevice.createUsbSerialDevice(device, connection, interfaceIndex)

            if (serialDevice != null) {
                // Port settings are applied only after open succeeds; read registers readCallback
                // so incoming bytes reach onData.
                if (serialDevice?.open() == true) {
                    serialDevice?.setBaudRate(baudRate)
                    serialDevice?.setDataBits(UsbSerialInterface.DATA_BITS_8)
                    serialDevice?.setStopBits(UsbSerialInterface.STOP_BITS_1)
                    serialDevice?.setParity(UsbSerialInterface.PARITY_NONE)
                    serialDevice?.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF)
                    serialDevice?.read(readCallback)
                } else {
                    Log.e("USB", "Serial port could not be opened, maybe an I/O error or it CDC driver was chosen it does not really fit")
                }
            } else {
                Log.e("USB", "No driver for given device, even generic CDC driver could not be loaded")
            }
        }
    }

    fun disconnect() {
        // The port closes before the connection it runs on; clearing the fields lets a later
        // connect build a fresh port.
        serialDevice?.close()
        connection?.close()
        connection = null
        device = null
        serialDevice = null
        try {
            // After this, the controller receives no further permission replies; a second
            // disconnect throws here, and the exception is printed.
            context.unregisterReceiver(permissionReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        onDisconnected()
    }
}
