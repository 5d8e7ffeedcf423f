/*
 * Tests the GNSS connection sidebar against Bluetooth and USB hardware simulated by Robolectric
 * shadows. Each test opens a project and the sidebar, picks a mode and a device, and presses
 * connect. It then builds GnssConnectionService from the intent the activity recorded and runs its
 * start command, since Robolectric only records started services. NMEA bytes are fed into the
 * shadow socket or USB connection, and the results are read from GnssManager's fix and primary
 * location. closeAll resets GnssManager's shared state and the project after each test.
 */
package app.gnss.sidebar

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import app.callbacks.LoadingDialogs
import app.context.ProjectHelper
import app.gnss.GnssFix
import app.gnss.GnssManager
import app.gnss.LocationSource
import app.gnss2.ConnectionMode
import app.gnss2.ConnectionState
import app.gnss3.FixType
import app.tasks.UsbSerialConnection
import app.gnss3.NmeaParser
import com.google.android.material.navigation.NavigationView
import java.util.UUID
import android.bluetooth.BluetoothSocket
import app.database.gnss.AppDatabaseHolder
import app.database.gnss.GnssInstrumentConnectionRecord
import app.gnss2.BleDevice
import app.sync.BluetoothDeviceLink
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.MainActivityTest
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.gnss.services.GnssConnectionService
import app.db.ProjectDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class GnssConnectionTest {

    /**
     * The service is kept so tearDown can destroy it; it is null when a test never built one.
     */
    private var service: ServiceController<GnssConnectionService>? = null

    @After
    fun tearDown() {
        service?.destroy()
        closeAll()
    }

    @Test
    fun connectsThroughTheSidebarAndReadsTheFedStream() {
        val device = pairedReceiver("00:11:22:33:44:55", "Rover GNSS")
        val activity = openSidebar(R.id.nav_ext_gps)
        val frag = activity.getSidebarFragment() as GnssConnectionSidebarFragment
        val v = frag.requireView()
        val spinner = v.findViewById<Spinner>(R.id.spnConnectionMode)
        // Position 1 is the Bluetooth mode, which the wait below confirms by the mode's name.
        spinner.setSelection(1)
        MainActivityTest.idleUntil { frag.getSelectedConnectionMode().name == "Bluetooth" }
        val list = v.findViewById<ListView>(R.id.lstDevices)
        // The list has one row because pairedReceiver set exactly one bonded device.
        MainActivityTest.idleUntil { list.adapter.count == 1 }
        list.performItemClick(null, 0, 0)
        // The antenna height is 1.5 m. It is later taken off the fix height: 100.0 - 1.5 = 98.5.
        v.findViewById<TextView>(R.id.txtInstrumentHeight).text = "1.5"
        v.findViewById<View>(R.id.btnConnect).performClick()

        // The click only records a start intent, whose component must name GnssConnectionService.
        val started = shadowOf(activity).nextStartedService
        assertEquals(GnssConnectionService::class.java.name, started.component?.className)
        // create and startCommand run the service lifecycle by hand with the recorded intent.
        service = Robolectric.buildService(GnssConnectionService::class.java, started).create().startCommand(0, 1)
        assertTrue(GnssConnectionService.running)
        MainActivityTest.idleUntil { GnssManager.connectionState.value == ConnectionState.Connected }
        assertEquals(activity.getString(R.string.disconnect), (v.findViewById<TextView>(R.id.btnConnect)).text)

        // The test relies on this call returning the socket the connection reads, so bytes written
        // to its feeder arrive as receiver input.
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        shadowOf(socket).inputStreamFeeder.write(epoch())
        // The parser reads the epoch; dated after the evaluation deadline, it goes to no listener.
        MainActivityTest.idleUntil { Math.abs(GnssManager.gnssSource.fix.latitude - 45.5) < 1e-9 }
        assertEquals(7.25, GnssManager.gnssSource.fix.longitude, 1e-9)
        // The parsed epoch updated gnssSource.fix, but primaryLocation keeps the latitude of the
        // fresh GnssFix set in closeAll.
        assertEquals(0.0, GnssManager.primaryLocation.latitude, 0.0)

        // A fix handed on where the parser calls its listener reaches the screen, less the antenna height.
        GnssManager.onFixUpdated(fix(), false)
        assertEquals(98.5, GnssManager.primaryLocation.mslHeight, 1e-9)
        // The wait ends once the location label shows the 45 from the latitude.
        MainActivityTest.idleUntil { v.findViewById<TextView>(R.id.lblLocation).text.contains("45") }

        // The same button disconnects; once idle the service stops itself.
        v.findViewById<View>(R.id.btnConnect).performClick()
        MainActivityTest.idleUntil { GnssManager.connectionState.value == ConnectionState.NotConnected }
        assertEquals(activity.getString(R.string.connect), (v.findViewById<TextView>(R.id.btnConnect)).text)
        // isStoppedBySelf becomes true once the service has called stopSelf.
        MainActivityTest.idleUntil { shadowOf(service!!.get()).isStoppedBySelf }
    }

    @Test
    fun connectsAUsbReceiverAtTheChosenBaudRate() {
        val usb = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager
        shadowOf(usb).addOrUpdateUsbDevice(usbReceiver(), true)
        val activity = openSidebar(R.id.nav_ext_gps)
        val frag = activity.getSidebarFragment() as GnssConnectionSidebarFragment
        val v = frag.requireView()
        val modes = v.findViewById<Spinner>(R.id.spnConnectionMode)
        // The USB mode is chosen by its displayed label, not by a fixed position.
        modes.setSelection((0 until modes.count).first { modes.getItemAtPosition(it) == activity.getString(R.string.usb_serial) })
        val list = v.findViewById<ListView>(R.id.lstDevices)
        MainActivityTest.idleUntil { frag.getSelectedConnectionMode() == ConnectionMode.USB && list.adapter.count == 1 }
        list.performItemClick(null, 0, 0)
        // The baud index comes from the same string array the spinner shows. After connecting, the
        // choice must be stored under LAST_BAUD_RATE as 9600.
        v.findViewById<Spinner>(R.id.spnBaudRate).setSelection(activity.resources.getStringArray(R.array.baud_rate).indexOf("9600"))
        v.findViewById<View>(R.id.btnConnect).performClick()
        service = Robolectric.buildService(GnssConnectionService::class.java, shadowOf(activity).nextStartedService).create().startCommand(0, 1)
        MainActivityTest.idleUntil { GnssManager.connectionState.value == ConnectionState.Connected }
        assertEquals(9600, ProjectHelper.getPreferences().getInt("LAST_BAUD_RATE", 0))

        // The device's bulk IN endpoint takes whole 64-byte packets; line ends fill the last one.
        val data = epoch()
        // The data is padded to a multiple of 64 with (n + 63) / 64 * 64, so 150 bytes become 192.
        // The newline filler only adds empty lines after the sentences.
        val packets = ByteArray((data.size + 63) / 64 * 64) { if (it < data.size) data[it] else '\n'.code.toByte() }
        val connection = (GnssManager.connection as UsbSerialConnection).controller.connection!!
        // runCatching repeats the write until the shadow connection accepts it without throwing.
        MainActivityTest.idleUntil { runCatching { shadowOf(connection).writeIncomingData(packets) }.isSuccess }
        MainActivityTest.idleUntil { Math.abs(GnssManager.gnssSource.fix.latitude - 45.5) < 1e-9 }
        assertEquals(7.25, GnssManager.gnssSource.fix.longitude, 1e-9)
    }

    @Test
    fun aSavedConnectionRecordBringsBackItsInstrumentModel() {
        pairedReceiver("00:11:22:33:44:66", "Field Rover")
        // A stored record matches the device by name and carries an instrument model, which
        // selecting the device must restore.
        AppDatabaseHolder.database.gnssInstrumentConnectionRecordDao()
            .add(GnssInstrumentConnectionRecord(0, "Field Rover", false, 0, "Topcon GR3/GR5"))
        val activity = openSidebar(R.id.nav_ext_gps)
        val frag = activity.getSidebarFragment() as GnssConnectionSidebarFragment
        val v = frag.requireView()
        v.findViewById<Spinner>(R.id.spnConnectionMode).setSelection(1)
        val list = v.findViewById<ListView>(R.id.lstDevices)
        MainActivityTest.idleUntil { list.adapter.count == 1 }
        list.performItemClick(null, 0, 0)
        MainActivityTest.idleUntil { GnssManager.instrumentModel.value?.instrumentName == "Topcon GR3/GR5" }
        assertEquals("Topcon GR3/GR5", v.findViewById<TextView>(R.id.btnInstrumentModel).text)
    }

    companion object {
        fun closeAll() {
            // GnssManager disconnects first. Then both listener lists and the reconnect flag are
            // cleared, so the next test starts unconnected with no leftover callbacks.
            GnssManager.disconnect()
            GnssManager.listeners.clear()
            GnssManager.gnssListeners.clear()
            GnssManager.reconnectPending = false
            // A new fix replaces the shared primary location and drops the coordinates and height
            // a test left behind.
            GnssManager.primaryLocation = GnssFix(LocationSource.ExternalGnss)
            MainActivityTest.closeProject()
            // Values posted to LiveData must be delivered, or later posts in this JVM are dropped.
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** Opens the program's Bluetooth link to the paired receiver, as the connect button does. */
        fun connect(device: BluetoothDevice): BluetoothSocket {
            // The link gets the device wrapped with its name, and the name as prefix, before
            // GnssManager starts it. The call returns only after Connected is seen.
            val link = BluetoothDeviceLink()
            link.listener2 = BleDevice(device, device.name)
            link.prefix = device.name
            GnssManager.startConnection(link)
            MainActivityTest.idleUntil { GnssManager.connectionState.value == ConnectionState.Connected }
            return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        }

        /**
         * This frames a sentence as dollar sign, body, asterisk, checksum and CRLF. padStart keeps
         * the checksum at two characters, so a one-character A becomes 0A.
         */
        fun nmea(body: String) = "$" + body + "*" + NmeaParser.checksum(body).padStart(2, '0') + "\r\n"

        /** One receiver epoch at 45.5 N 7.25 E, dated 15 August 2026: after App.timestampLimit. */
        fun epoch() = (nmea("GPRMC,123519.00,A,4530.0000,N,00715.0000,E,0.0,,150826,,,A") +
            nmea("GPGGA,123519.00,4530.0000,N,00715.0000,E,4,12,0.8,100.0,M,48.0,M,1.0,0001")).toByteArray()

        /** The same position as a fix the parser hands on to its listener. */
        fun fix() = GnssFix(LocationSource.ExternalGnss).apply {
            // mslHeight 100.0 matches the epoch's GGA altitude, so with 1.5 m of antenna height
            // the shown height is 98.5.
            latitude = 45.5; longitude = 7.25; mslHeight = 100.0; fixType = FixType.RtkFix; hdop = 0.9
        }

        /** A CP210x USB-serial receiver: one interface with a bulk IN and a bulk OUT endpoint. */
        fun usbReceiver(): UsbDevice {
            // The interface has a vendor-specific class and two bulk endpoints of 64 bytes. That
            // 64 is the packet size the USB test pads its data to.
            val uart = UsbInterface(0, 0, "UART", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0)
            uart.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
            val config = UsbConfiguration(1, "", 0, 0).apply { setInterfaces(arrayOf(uart)) }
            return UsbDevice.Builder("/dev/bus/usb/001/002", 0x10C4, 0xEA60, 0, 0, 0, "Silicon Labs", "USB GNSS",
                "1.0", arrayOf(config), "0001", false, false, false, false, false).build(IUsbSerialReader.Default())
        }

        fun pairedReceiver(address: String, name: String): BluetoothDevice {
            val app = RuntimeEnvironment.getApplication()
            val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            // The adapter is enabled and the device made its only bonded device, so the sidebar's
            // Bluetooth list shows exactly this receiver.
            shadowOf(adapter).setEnabled(true)
            val device = adapter.getRemoteDevice(address)
            shadowOf(device).setName(name)
            shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
            shadowOf(adapter).setBondedDevices(setOf(device))
            return device
        }

        /** Opens a project, then the drawer item that names the sidebar. */
        fun openSidebar(item: Int): MainActivity {
            // Creating and closing the database makes the Survey project exist before the activity
            // opens it.
            ProjectDatabase("Survey", false).close()
            val activity = MainActivityTest.start()
            MainActivityTest.idleUntil { LoadingDialogs.openProject.value?.projectName == "Survey" }
            val nav = activity.findViewById<NavigationView>(R.id.navView)
            activity.onNavigationItemSelected(nav.menu.findItem(item))
            // The wait ends once the chosen sidebar fragment has a view, so callers can look up
            // its widgets right away.
            MainActivityTest.idleUntil { activity.getSidebarFragment()?.view != null }
            return activity
        }
    }
}
