package app.gnss.sidebar

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import app.callbacks.LoadingDialogs
import app.gnss.GnssFix
import app.gnss.GnssManager
import app.gnss.LocationSource
import app.gnss2.ConnectionState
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
        spinner.setSelection(1)
        MainActivityTest.idleUntil { frag.getSelectedConnectionMode().name == "Bluetooth" }
        val list = v.findViewById<ListView>(R.id.lstDevices)
        MainActivityTest.idleUntil { list.adapter.count == 1 }
        list.performItemClick(null, 0, 0)
        v.findViewById<TextView>(R.id.txtInstrumentHeight).text = "1.5"
        v.findViewById<View>(R.id.btnConnect).performClick()

        val started = shadowOf(activity).nextStartedService
        assertEquals(GnssConnectionService::class.java.name, started.component?.className)
        service = Robolectric.buildService(GnssConnectionService::class.java, started).create().startCommand(0, 1)
        assertTrue(GnssConnectionService.running)
        MainActivityTest.idleUntil { GnssManager.connectionState.value == ConnectionState.Connected }
        assertEquals(activity.getString(R.string.disconnect), (v.findViewById<TextView>(R.id.btnConnect)).text)

        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        shadowOf(socket).inputStreamFeeder.write(
            (nmea("GPRMC,123519.00,A,4530.0000,N,00715.0000,E,0.0,,150324,,,A") +
                nmea("GPGGA,123519.00,4530.0000,N,00715.0000,E,4,12,0.8,100.0,M,48.0,M,1.0,0001")).toByteArray()
        )
        MainActivityTest.idleUntil { Math.abs(GnssManager.primaryLocation.latitude - 45.5) < 1e-9 }
        assertEquals(7.25, GnssManager.primaryLocation.longitude, 1e-9)
        assertEquals(98.5, GnssManager.primaryLocation.mslHeight, 1e-9)
        MainActivityTest.idleUntil { v.findViewById<TextView>(R.id.lblLocation).text.contains("45") }

        // The same button disconnects; once idle the service stops itself.
        v.findViewById<View>(R.id.btnConnect).performClick()
        MainActivityTest.idleUntil { GnssManager.connectionState.value == ConnectionState.NotConnected }
        assertEquals(activity.getString(R.string.connect), (v.findViewById<TextView>(R.id.btnConnect)).text)
        MainActivityTest.idleUntil { shadowOf(service!!.get()).isStoppedBySelf }
    }

    @Test
    fun aSavedConnectionRecordBringsBackItsInstrumentModel() {
        pairedReceiver("00:11:22:33:44:66", "Field Rover")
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
            GnssManager.disconnect()
            GnssManager.listeners.clear()
            GnssManager.gnssListeners.clear()
            GnssManager.reconnectPending = false
            GnssManager.primaryLocation = GnssFix(LocationSource.ExternalGnss)
            MainActivityTest.closeProject()
            // Values posted to LiveData must be delivered, or later posts in this JVM are dropped.
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** Opens the program's Bluetooth link to the paired receiver, as the connect button does. */
        fun connect(device: BluetoothDevice): BluetoothSocket {
            val link = BluetoothDeviceLink()
            link.listener2 = BleDevice(device, device.name)
            link.prefix = device.name
            GnssManager.startConnection(link)
            MainActivityTest.idleUntil { GnssManager.connectionState.value == ConnectionState.Connected }
            return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        }

        fun nmea(body: String) = "$" + body + "*" + NmeaParser.checksum(body).padStart(2, '0') + "\r\n"

        fun pairedReceiver(address: String, name: String): BluetoothDevice {
            val app = RuntimeEnvironment.getApplication()
            val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            shadowOf(adapter).setEnabled(true)
            val device = adapter.getRemoteDevice(address)
            shadowOf(device).setName(name)
            shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
            shadowOf(adapter).setBondedDevices(setOf(device))
            return device
        }

        /** Opens a project, then the drawer item that names the sidebar. */
        fun openSidebar(item: Int): MainActivity {
            ProjectDatabase("Survey", false).close2()
            val activity = MainActivityTest.start()
            MainActivityTest.idleUntil { LoadingDialogs.messageLiveData.value?.projectName == "Survey" }
            val nav = activity.findViewById<NavigationView>(R.id.navView)
            activity.onNavigationItemSelected(nav.menu.findItem(item))
            MainActivityTest.idleUntil { activity.getSidebarFragment()?.view != null }
            return activity
        }
    }
}
