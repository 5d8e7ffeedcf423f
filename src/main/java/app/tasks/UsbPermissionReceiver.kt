/*
 * Handles two broadcasts for one UsbSerialController: its permission reply and a USB detach. A
 * granted permission opens the controller's device, sets up the serial port and reports the
 * connection. A refusal, or a detach of the device with the same name, makes the controller
 * disconnect, which also unregisters this receiver.
 */
package app.tasks

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log

class UsbPermissionReceiver(val controller: UsbSerialController) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (ACTION_USB_PERMISSION == action) {
            val replyDevice: UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
            }
            // A reply naming another device belongs to a different controller.
            if (replyDevice != null && replyDevice.deviceName != controller.device?.deviceName) {
                return
            }
            // A reply carrying no device extra is still handled here, checked against the
            // controller's own device.
            if (controller.usbManager.hasPermission(controller.device)) {
                controller.connection = controller.usbManager.openDevice(controller.device)
                controller.openSerialPort()
                controller.onConnected()
            } else {
                Log.e(ContentValues.TAG, "Permission denied for device ${controller.device}")
                controller.disconnect()
            }
        }
        if (UsbManager.ACTION_USB_DEVICE_DETACHED == action) {
            val device: UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
            }
            if (device != null && device.deviceName == controller.device?.deviceName) {
                // The lock is this receiver, so it orders only the disconnects made from here.
                synchronized(this) {
                    controller.disconnect()
                }
            }
        }
    }
}
