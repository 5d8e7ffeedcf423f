package instrument.connection

import android.content.Context
import app.gnss2.BleDevice
import app.tasks.UsbDeviceInterface
import np.com.softwel.swmaps.R

/**
 * Creates text names to display for a connection between an instrument and a BLE or USB device.
 * @param context used to read the string resources to display
 */
class InstrumentConnectionLabel {

    /**
     * Each constructor sets isBluetooth and exactly one of bluetoothDevice or usbDevice, so the
     * non-null assertions below hold only while that pairing is kept.
     */
    val isBluetooth: Boolean
    val bluetoothDevice: BleDevice?
    val usbDevice: UsbDeviceInterface?

    constructor(context: Context, btDevice: BleDevice) {
        isBluetooth = true
        bluetoothDevice = btDevice
        usbDevice = null
        this.context = context
    }

    constructor(context: Context, usb: UsbDeviceInterface) {
        isBluetooth = false
        bluetoothDevice = null
        usbDevice = usb
        this.context = context
    }

    val context: Context

    /**
     * Bluetooth yields the bare device name, while USB appends the interface text in brackets,
     * such as "<product name> [<interface_1 text>]".
     */
    fun describe(): String {
        if (isBluetooth) {
            return getDeviceName()

        } else {
            return "${getDeviceName()}" +
                    " [${getInterfaceName()}]"
        }
    }

    fun getInterfaceName(): String {
        if (isBluetooth) {
            // Bluetooth connections have no interface index, so this is empty.
            return ""
        } else {
            return context.getString(R.string.interface_1, usbDevice!!.interfaceIndex)
        }
    }

    fun getDeviceName(): String {
        if (isBluetooth) {
            return bluetoothDevice!!.displayName
        } else {
            // USB devices without a product name fall back to their system device name
            return usbDevice!!.device.productName ?: usbDevice.device.deviceName
        }
    }

}
