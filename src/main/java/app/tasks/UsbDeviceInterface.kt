/*
 * Pairs a USB device with the index of its interface to open.
 */
package app.tasks

import android.hardware.usb.UsbDevice

data class UsbDeviceInterface(
    val device: UsbDevice,
    val interfaceIndex: Int
)
