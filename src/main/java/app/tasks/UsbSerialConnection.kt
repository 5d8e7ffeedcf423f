/*
 * Adapts a UsbSerialController to the NmeaOutput base. The controller's connect, disconnect and
 * data callbacks are forwarded to notifyConnected, notifyDisconnected and processData. open starts
 * the controller's connection and reports any exception to the listener; reset disconnects it.
 */
package app.tasks

import app.context.ProjectHelper
import app.gnss2.NmeaOutput

class UsbSerialConnection(
    val deviceInterface: UsbDeviceInterface,
    baudRate: Int
) : NmeaOutput() {

    val controller: UsbSerialController = UsbSerialController(ProjectHelper.getAppContext(), baudRate)

    init {
        prefix = deviceInterface.toString()

        // Connect the callbacks
        controller.onConnected = {
            notifyConnected()
        }
        controller.onDisconnected = {
            notifyDisconnected()
        }
        controller.onData = { data ->
            processData(data)
        }
    }

    override fun reset() {
        controller.disconnect()
    }

    override fun getLabel(): String {
        return prefix
    }

    override fun isReady(): Boolean {
        return controller.serialDevice?.isOpen == true
    }

    override fun open() {
        try {
            controller.connect(deviceInterface)
        } catch (e: Exception) {
            e.printStackTrace()
            listener?.onError(this, e)
        }
    }

    override fun write(data: ByteArray) {
        if (isReady()) {
            controller.serialDevice?.write(data)
            // buffer records the byte count sent, or 0 when the port isn't open, so every write
            // adds one entry.
            buffer.add(data.size)
        } else {
            buffer.add(0)
        }
    }

}
