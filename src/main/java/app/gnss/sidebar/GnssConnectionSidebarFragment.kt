/*
 * Shows a sidebar where the user picks a connection mode (Bluetooth LE, classic Bluetooth or USB
 * serial), picks a device and an instrument model, and connects to an external GNSS receiver.
 * onCreateView builds the view binding, and onViewCreated attaches observers to GnssManager's
 * LiveData, restores the last mode and device from preferences, and wires the click handlers. The
 * device list is rebuilt by refreshInstrumentList when the mode changes, when the scanner reports,
 * and when the user taps refresh. Choosing a device picks an instrument model, either from a saved
 * connection record or from patterns in the device name. Receiver callbacks only arrive between
 * onResume and onPause, and each one posts its UI work with runOnUiThread, re-checking binding
 * because the view may be gone by then.
 */
package app.gnss.sidebar

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.motion.widget.DispatchRunnable
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.room.util.performBlocking
import androidx.viewbinding.ViewBindings

import com.felhr.deviceids.CH34xIds
import com.felhr.deviceids.CP210xIds
import com.felhr.deviceids.FTDISioIds
import com.felhr.deviceids.PL2303Ids
import com.felhr.usbserial.UsbSerialDevice

import app.callbacks.SidebarFragment
import app.callbacks.UnitFormatter
import app.context.ProjectHelper
import app.database.gnss.AppDatabaseHolder
import app.database.gnss.GnssInstrumentModel
import app.gnss.GnssFix
import app.gnss.GnssManager
import app.gnss.LocationListener2
import app.gnss.LocationManager2
import app.gnss.LocationSource
import app.gnss2.ConnectionListener
import app.gnss2.ConnectionMode
import app.gnss2.ConnectionState
import app.gnss2.LayerManager
import app.gnss2.NmeaOutput
import app.gnss2.BleDevice
import app.instrument.GnssListener
import app.sync.BluetoothDeviceLink
import app.tasks.UsbDeviceInterface
import app.tasks.UsbSerialConnection
import app.ui.binding.GnssConnectionSidebarBinding
import app.ble.RoverConnection
import ble.serial.BleSerialConnection
import adapters.InstrumentListAdapter
import instrument.connection.InstrumentConnectionLabel

import np.com.softwel.swmaps.R

/**
 * Acts as its own receiver, connection and location listener. It is registered in onResume and
 * unregistered in onPause, so it gets no callbacks while it is paused.
 */
class GnssConnectionSidebarFragment : SidebarFragment(), GnssListener, ConnectionListener, LocationListener2 {

  /**
   * Set in onCreateView and cleared in onDestroyView. Methods read it through `binding ?: return`,
   * so calls that arrive after the view is destroyed do nothing.
   */
  var binding: GnssConnectionSidebarBinding? = null
  /**
   * Assigned in onViewCreated. refreshInstrumentList and selectInstrument use it unchecked, so
   * calling them earlier throws UninitializedPropertyAccessException.
   */
  lateinit var instrumentListAdapter: InstrumentListAdapter

  /**
   * Its order sets the spinner positions: 0 is BLE, 1 is Bluetooth, 2 is USB. Selections elsewhere
   * find a position by looking up the same localized strings with indexOf.
   */
  private var connectionModeLabels: ArrayList<String> = arrayListOf()

  /**
   * Its discovered peripherals are merged into the BLE list. Its scanningLiveData and its second
   * callback both trigger a list refresh.
   */
  val scanner = LayerManager(0)
  /**
   * Time in milliseconds of the last Bluetooth-enabled check. It starts at 0, so the first check
   * always runs.
   */
  private var lastBluetoothCheckTime = 0L

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val view = inflater.inflate(R.layout.fragment_gnss_connection_sidebar, container, false)
    // Every child view is required; the id of the first missing one is reported
    var id = R.id.btnApplyInstrumentHt
    run {
      val btnApplyInstrumentHt = ViewBindings.findChildViewById<ImageButton>(view, id) ?: return@run
      id = R.id.btnClose
      val btnClose = ViewBindings.findChildViewById<ImageButton>(view, id) ?: return@run
      id = R.id.btnConnect
      val btnConnect = ViewBindings.findChildViewById<Button>(view, id) ?: return@run
      id = R.id.btnInstrumentModel
      val btnInstrumentModel = ViewBindings.findChildViewById<Button>(view, id) ?: return@run
      id = R.id.btnMaximize
      val btnMaximize = ViewBindings.findChildViewById<ImageButton>(view, id) ?: return@run
      id = R.id.btnRefreshDevices
      val btnRefreshDevices = ViewBindings.findChildViewById<ImageButton>(view, id) ?: return@run
      id = R.id.chkRecordRaw
      val chkRecordRaw = ViewBindings.findChildViewById<CheckBox>(view, id) ?: return@run
      id = R.id.lblBaudRate
      val lblBaudRate = ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
      id = R.id.lblDataRate
      val lblDataRate = ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
      id = R.id.lblLocation
      val lblLocation = ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
      id = R.id.lblScanning
      val lblScanning = ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
      id = R.id.lstDevices
      val lstDevices = ViewBindings.findChildViewById<ListView>(view, id) ?: return@run
      id = R.id.pbar
      val pbar = ViewBindings.findChildViewById<ProgressBar>(view, id) ?: return@run
      id = R.id.spnBaudRate
      val spnBaudRate = ViewBindings.findChildViewById<Spinner>(view, id) ?: return@run
      id = R.id.spnConnectionMode
      val spnConnectionMode = ViewBindings.findChildViewById<Spinner>(view, id) ?: return@run
      id = R.id.textView1
      // These five text views are only checked for presence; they are not kept in the binding.
      ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
      id = R.id.textView11
      ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
      id = R.id.textView60
      ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
      id = R.id.textView61
      ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
      id = R.id.textView68
      ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
      id = R.id.txtInstrumentHeight
      val txtInstrumentHeight = ViewBindings.findChildViewById<EditText>(view, id) ?: return@run
      // Assumes the layout root is a ConstraintLayout; any other root type throws
      // ClassCastException.
      val root = view as ConstraintLayout
      binding = GnssConnectionSidebarBinding(
        root,
        btnApplyInstrumentHt,
        btnClose,
        btnConnect,
        btnInstrumentModel,
        btnMaximize,
        btnRefreshDevices,
        chkRecordRaw,
        lblBaudRate,
        lblDataRate,
        lblLocation,
        lblScanning,
        lstDevices,
        pbar,
        spnBaudRate,
        spnConnectionMode,
        txtInstrumentHeight
      )
      return root
    }
    // getResourceName turns the numeric id into its package:type/name form, so the exception names
    // the missing view.
    val resourceName = view.resources.getResourceName(id)
    throw NullPointerException("Missing required view with ID: $resourceName")
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // The local non-null copy shadows the property, so the lambdas below capture the binding
    // without null checks.
    val binding = binding ?: return

    instrumentListAdapter = InstrumentListAdapter(
      requireContext(),
      arrayListOf()
    )

    setupConnectionModeSpinner()

    // Observers tied to viewLifecycleOwner stop when the view is destroyed, so they never touch a
    // cleared binding.
    GnssManager.instrumentModel.observe(viewLifecycleOwner) { v ->
      binding.btnInstrumentModel.text = v?.instrumentName ?: getString(R.string.none)
    }

    GnssManager.connectionState.observe(viewLifecycleOwner) { s ->
      updateView(s)
    }

    binding.run {
      // The `!!` requires connectionState to already hold a value; an unset LiveData throws here.
      updateView(GnssManager.connectionState.value!!)
      pbar.visibility = View.INVISIBLE
      lblScanning.visibility = View.INVISIBLE
      setupConnectionModeSpinner()
      // Loads the project's selected instrument into GnssManager. The instrumentModel observer
      // above reacts to it as well.
      GnssManager.setInstrumentModel(ProjectHelper.getSelectedInstrument())
      btnInstrumentModel.text = GnssManager.instrumentModel.value?.instrumentName ?: getString(R.string.none)

      // When a connection already exists, the spinner follows that connection's transport type
      // rather than the stored preference.
      when (GnssManager.connection) {
        is BluetoothDeviceLink -> {
          spnConnectionMode.setSelection(
            connectionModeLabels.indexOf(getString(R.string.bluetooth))
          )
        }

        is BleSerialConnection -> {
          spnConnectionMode.setSelection(
            connectionModeLabels.indexOf(getString(R.string.bluetooth_le))
          )
        }

        is UsbSerialConnection -> {
          spnConnectionMode.setSelection(
            connectionModeLabels.indexOf(getString(R.string.usb_serial))
          )
        }

        else -> {
          // With no connection, the last mode code is read from preferences, defaulting to "BLE".
          // A code that matches no ConnectionMode falls back to Bluetooth; for example, a stored
          // "XYZ" selects the classic Bluetooth label.
          val modeId = ProjectHelper.getPreferences().getString("LAST_INSTRUMENT_CONN_MODE", "BLE") ?: "BLE"
          val mode = ConnectionMode.values().firstOrNull { it.code == modeId } ?: ConnectionMode.Bluetooth
          spnConnectionMode.setSelection(connectionModeLabels.indexOf(mode.label))
        }
      }

      refreshInstrumentList()
      // The name comes from the live connection's label, then LAST_INSTRUMENT_NAME, then empty. An
      // empty name matches no list item, so selectInstrument then changes nothing.
      var deviceName = GnssManager.connection?.getLabel() ?: ""
      if (deviceName.isBlank()) deviceName = ProjectHelper.getPreferences().getString("LAST_INSTRUMENT_NAME", "") ?: ""
      instrumentListAdapter.selectedId = deviceName
      instrumentListAdapter.notifyDataSetChanged()
      selectInstrument(deviceName)
      selectDefaultProfile()

      chkRecordRaw.isChecked = GnssManager.reconnectPending
      val baudRates = resources.getStringArray(R.array.baud_rate)
      // Compares strings: the stored integer, 115200 by default, is turned into text and looked up
      // among the baud_rate array entries.
      val baudRateIndex = baudRates.indexOf(ProjectHelper.getPreferences().getInt("LAST_BAUD_RATE", 115200).toString())
      spnBaudRate.setSelection(baudRateIndex)
      // A null antenna height is shown as 0.0 in the three-decimal format.
      txtInstrumentHeight.setText(UnitFormatter.threeDecimalFormat.format(GnssManager.antennaHeight.value ?: 0.0))
      // Applied again at the end so the enabled states reflect the connection state after the
      // spinner and list setup above.
      updateView(GnssManager.connectionState.value!!)
    }

    binding.run {
      btnClose.setOnClickListener(ConnectClickListener(this@GnssConnectionSidebarFragment, ConnectClickListener.BUTTON_CLOSE_SIDEBAR))
      btnMaximize.setOnClickListener(ToolbarClickListener(this@GnssConnectionSidebarFragment, this))
      updateMaximizeIcon(btnMaximize)
      // The model sheet offers only models supporting the current mode.
      btnInstrumentModel.setOnClickListener(ConnectClickListener(this@GnssConnectionSidebarFragment, ConnectClickListener.BUTTON_OPEN_INSTRUMENT_DIALOG))
      // Refreshes the list and, in BLE mode, starts or stops the scan.
      btnRefreshDevices.setOnClickListener(ConnectClickListener(this@GnssConnectionSidebarFragment, ConnectClickListener.BUTTON_REFRESH))
      lstDevices.adapter = instrumentListAdapter
      // The describe() string is the single selection key. It is used as selectedId, as the
      // argument to selectInstrument, and as the value compared against saved records' deviceName.
      lstDevices.setOnItemClickListener { _, _, position, _ ->
        val item = instrumentListAdapter.items[position] as InstrumentConnectionLabel
        instrumentListAdapter.selectedId = item.describe()
        instrumentListAdapter.notifyDataSetChanged()
        selectInstrument(item.describe())
      }
      btnApplyInstrumentHt.setOnClickListener(ToolbarClickListener(this, this@GnssConnectionSidebarFragment))
      btnConnect.setOnClickListener(ConnectClickListener(this@GnssConnectionSidebarFragment, ConnectClickListener.BUTTON_CONNECT))
      // Keeps the height field in step with later antennaHeight changes, not just the value shown
      // at setup.
      GnssManager.antennaHeight.observe(viewLifecycleOwner) { height ->
        txtInstrumentHeight.setText(UnitFormatter.threeDecimalFormat.format(height ?: 0.0))
      }
    }

    // Posts the refresh to the UI thread. The safe call skips it once the fragment has no
    // activity.
    scanner.second = {
      activity?.runOnUiThread { refreshInstrumentList() }
    }
    scanner.scanningLiveData.observe(viewLifecycleOwner) {
      refreshInstrumentList()
    }
  }

  override fun onResume() {
    // Locks the shared listeners list while checking and adding, so this fragment is in it at most
    // once.
    synchronized(GnssManager.listeners) {
      if (!GnssManager.listeners.contains(this)) GnssManager.listeners.add(this)
    }
    LocationManager2.addLocationListener(this)
    super.onResume()
  }

  override fun onPause() {
    synchronized(GnssManager.listeners) {
      // Removed under the same lock used for adding in onResume.
      GnssManager.listeners.remove(this)
    }
    LocationManager2.removeLocationListener(this)
    super.onPause()
  }


  override fun onDestroyView() {
    // Runnables that were already posted find null here and skip their UI updates.
    binding = null
    super.onDestroyView()
  }

  override fun getTitle(): String = "GNSSConnection"

  fun updateView(state: ConnectionState) {
    val binding = binding ?: return
    binding.run {
      // Every setting is editable only while NotConnected. btnConnect is never disabled, so it can
      // still cancel or disconnect.
      btnInstrumentModel.isEnabled = state == ConnectionState.NotConnected
      spnBaudRate.isEnabled = state == ConnectionState.NotConnected
      spnConnectionMode.isEnabled = state == ConnectionState.NotConnected
      lstDevices.isEnabled = state == ConnectionState.NotConnected
      btnRefreshDevices.isEnabled = state == ConnectionState.NotConnected
      chkRecordRaw.isEnabled = state == ConnectionState.NotConnected
      // The when expression has no else branch, so the compiler proves these four states cover
      // ConnectionState.
      btnConnect.text = when (state) {
        ConnectionState.NotConnected -> getString(R.string.connect)
        ConnectionState.Connecting -> getString(R.string.connecting)
        ConnectionState.Retrying -> getString(R.string.retrying)
        ConnectionState.Connected -> getString(R.string.disconnect)
      }
      when (state) {
        ConnectionState.NotConnected -> {
          lblDataRate.text = ""
          lblLocation.setText(R.string.not_connected)
        }
        ConnectionState.Connecting -> {
          lblDataRate.text = ""
          lblLocation.setText(R.string.connecting)
        }
        ConnectionState.Retrying -> {
          lblDataRate.text = ""
          lblLocation.setText(R.string.retrying)
        }
        else -> {
          lblDataRate.text = getString(R.string.data_rate_1, GnssManager.receiverDataRate.value ?: 0)
          lblLocation.setText("")
        }
      }
    }
  }

  fun setupConnectionModeSpinner() {
    val binding = binding ?: return
    binding.run {
      connectionModeLabels = arrayListOf(
        getString(R.string.bluetooth_le),
        getString(R.string.bluetooth),
        getString(R.string.usb_serial)
      )
      spnConnectionMode.adapter = ArrayAdapter(
        requireContext(),
        android.R.layout.simple_spinner_dropdown_item,
        connectionModeLabels
      )
      spnConnectionMode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        // A mode change rebuilds the list for the new transport, makes sure the model supports
        // that mode, and then reselects the remembered device.
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
          refreshInstrumentList()
          selectDefaultProfile()
          var deviceName = GnssManager.connection?.getLabel() ?: ""
          if (deviceName.isBlank()) deviceName = ProjectHelper.getPreferences().getString("LAST_INSTRUMENT_NAME", "") ?: ""
          instrumentListAdapter.selectedId = deviceName
          instrumentListAdapter.notifyDataSetChanged()
          selectInstrument(deviceName)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
      }
    }
  }

  fun selectDefaultProfile() {
    // Leaves the model alone while a primary connection is live.
    if (GnssManager.isPrimaryConnected()) return
    val models = ProjectHelper.getAllInstrumentModels().filter{ it.supportsMode(getSelectedConnectionMode()) }
    if (models.isNotEmpty()) {
      // If no model is set, the first supporting model is used as current. That model passes the
      // supportsMode check, so nothing is changed.
      val current = GnssManager.instrumentModel.value ?: models.first()
      if (!current.supportsMode(getSelectedConnectionMode())) GnssManager.setInstrumentModel(models.first())
    }
  }

  fun getSelectedConnectionMode(): ConnectionMode {
    // With no binding the result is BLE. A spinner label that matches no mode's label gives
    // Bluetooth.
    val binding = binding ?: return ConnectionMode.BLE
    val label = binding.spnConnectionMode.selectedItem.toString()
    return ConnectionMode.values().firstOrNull { it.label == label } ?: ConnectionMode.Bluetooth
  }

  fun selectInstrument(device: String) {
    val selectedLabel =
      instrumentListAdapter.items.find { (it as InstrumentConnectionLabel).describe() == device } as InstrumentConnectionLabel?
    selectedLabel?.let { selected ->
      val dao = AppDatabaseHolder.db.connectionRecordDao()
      // Reads every connection record as a blocking call on the current thread before the search
      // below.
      val records = performBlocking(dao.db, true, false) { connection -> dao.readAll(connection) }
      // USB mode matches only records flagged isUsb, and the other modes only unflagged ones. So
      // one device name can keep separate records per transport.
      val savedRecord = if (getSelectedConnectionMode() == ConnectionMode.USB) {
        records.find { it.deviceName == selected.describe() && it.isUsb }
      } else {
        records.find { it.deviceName == selected.describe() && !it.isUsb }
      }
      if(!GnssManager.isPrimaryConnected()) {
        // A saved record takes priority. Its model is found by name among the models that support
        // the current mode; if none matches, the model stays unchanged. The return skips the name
        // patterns either way.
        if (savedRecord != null) {
          val models = ProjectHelper.getAllInstrumentModels()
          models.firstOrNull { it.supportsMode(getSelectedConnectionMode()) && it.instrumentName == savedRecord.instrumentName }?.let { model ->
            GnssManager.setInstrumentModel(model)
          }

          return
        }
        val deviceName = selected.getDeviceName()
        // The branches are tried in order. The second one needs both "Rover" or "Base" and one of
        // the listed prefixes: "Facet Rover" matches, but "Facet" alone falls through to the
        // u-blox or generic branch.
        val instrument = when {
          deviceName.startsWith("SWGNSS") -> GnssInstrumentModel(
            -3, "Acme Instruments", "SW Maps GNSS", true, "", "", true, false, false, "ubx", true
          )
          (deviceName.contains("Rover") || deviceName.contains("Base")) && (deviceName.startsWith("Facet") || deviceName.startsWith("Express") || deviceName.startsWith("Surveyor Rover") || deviceName.startsWith("Surveyor Base") || deviceName.startsWith("Torch") || deviceName.startsWith("RTK Postcard")) -> GnssInstrumentModel(
            -4, "SparkFun", "SparkFun RTK", true, "", "", true, true, true, "ubx", true
          )
          deviceName.contains("u-blox") -> ProjectHelper.createUbloxInstrument()
          else -> GnssInstrumentModel(
            -1, "Generic", "Generic NMEA", false, "", "", true, true, true, "log", true
          )
        }
        GnssManager.setInstrumentModel(instrument)
      }
    }
  }


  override fun onBatteryLevel(level: Byte) {
    // Only logs the level; nothing on screen shows it.
    Log.d("BATTERY" ,level.toString())
  }

  override fun shouldReconnect(): Boolean {
    // Always answers false, whatever the connection state.
    return false
  }

  override fun onLocationChanged(location: GnssFix) {
    // Fixes from other sources, or any fix received while not connected, are ignored.
    if (location.source == LocationSource.ExternalGnss) {
      if (GnssManager.isPrimaryConnected()) {
        // Fix type, coordinates and height of the receiver's fix go into lblLocation.
        activity?.runOnUiThread(DispatchRunnable(7, location, this))
      }
    }
  }

  override fun onStatus(size: Int, timeMillis: Long) {
    if (GnssManager.isPrimaryConnected()) {
      activity?.runOnUiThread(kotlinx.coroutines.Runnable {
        binding?.apply {
          // Shows the size reported by the status callback; timeMillis is not used.
          lblDataRate.text = getString(R.string.data_rate_1, size)
        }
      })
    }
  }

  /**
   * Raw receiver bytes are not shown by this fragment.
   */
  override fun onData(data: ByteArray) {}

  override fun onError(stream: NmeaOutput, ex: Exception) {
    activity?.runOnUiThread(kotlinx.coroutines.Runnable {
      // binding is re-read inside the runnable because the view may have been destroyed between
      // posting and running.
      binding?.apply {
        Toast.makeText(
          requireContext(),
          "Device not available. Make sure it is paired",
          Toast.LENGTH_SHORT
        ).show()
        // Shows the scanning label after the error toast.
        lblScanning.visibility = View.VISIBLE
      }
    })
  }

  override fun onDisconnected(stream: NmeaOutput) {
    // The toast appears only when the stream was stopped, not when it is retrying.
    if (stream.stopped) {
      activity?.runOnUiThread(kotlinx.coroutines.Runnable {
        binding?.apply {
          Toast.makeText(
            requireContext(),
            "Device not available. Make sure it is paired",
            Toast.LENGTH_SHORT
          ).show()
          lblScanning.visibility = View.VISIBLE
        }
      })
    }
  }

  override fun onScanStopped() {
    activity?.runOnUiThread(kotlinx.coroutines.Runnable {
      binding?.apply {

        // A stopped scan gives the same toast and label as a stream error.
        Toast.makeText(
          requireContext(),
          "Device not available. Make sure it is paired",
          Toast.LENGTH_SHORT
        ).show()
        lblScanning.visibility = View.VISIBLE
      }
    })

  }

  fun refreshInstrumentList() {
    // The list is emptied first, and each mode branch then refills it. The `else -> return` path
    // leaves the list empty and does not notify the adapter.
    instrumentListAdapter.items.clear()

    when (getSelectedConnectionMode()) {
      ConnectionMode.BLE -> updateDeviceList(true)
      ConnectionMode.Bluetooth -> updateDeviceList(false)
      ConnectionMode.USB -> binding?.run {
        // Only USB mode shows the baud-rate controls; updateDeviceList hides them for the
        // Bluetooth modes.
        spnBaudRate.visibility= View.VISIBLE
        lblBaudRate.visibility= View.VISIBLE
        val usbManager = ProjectHelper.getAppContext().getSystemService(Context.USB_SERVICE) as UsbManager
        val devices = usbManager.deviceList.values.toList()

        val finalArray = ArrayList<UsbDeviceInterface>()
        for (device in devices) {
          val vendorId = device.vendorId
          val productId = device.productId
          // The FTDI check takes the whole device, while the other chip lists use vendor and
          // product ids. A match adds one entry with interface index -1.
          if (FTDISioIds.isDeviceSupported(device)) {
            finalArray.add(UsbDeviceInterface(device, -1));
          } else if (CP210xIds.isDeviceSupported(vendorId, productId)) {
            finalArray.add(UsbDeviceInterface(device, -1));
          } else if (PL2303Ids.isDeviceSupported(vendorId, productId)) {
            finalArray.add(UsbDeviceInterface(device, -1));
          } else if (CH34xIds.isDeviceSupported(vendorId, productId)) {
            finalArray.add(UsbDeviceInterface(device, -1));
          } else if (UsbSerialDevice.isCdcDevice(device)) {
            val numberOfInterfaces = device.interfaceCount
            for (index in 0 until numberOfInterfaces) {
              val usbInterface = device.getInterface(index)
              if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA || usbInterface.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                finalArray.add(UsbDeviceInterface(device, index));
              }
            }
          }
        }
        val labels = finalArray.map { InstrumentConnectionLabel(requireContext(), it) }
        instrumentListAdapter.items.addAll(labels)
      }
      else -> return
    }
    instrumentListAdapter.notifyDataSetChanged()
  }

  fun updateDeviceList(ble: Boolean) {
    val binding = binding ?: return
    binding.spnBaudRate.visibility = View.INVISIBLE
    binding.lblBaudRate.visibility = View.INVISIBLE
    // Without all required permissions the list stays empty and Bluetooth is not touched.
    val allDevices = if (ProjectHelper.hasAllPermissions()) {
      ensureBluetoothEnabled()
      val mgr = requireContext().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
      // Classic devices appear only in classic mode, LE devices only in BLE mode, dual-mode
      // devices in both, and devices of unknown type in neither.
      val devices = ArrayList(mgr.adapter.bondedDevices.filter {
        when (it.type) {
          BluetoothDevice.DEVICE_TYPE_CLASSIC -> !ble
          BluetoothDevice.DEVICE_TYPE_LE -> ble
          BluetoothDevice.DEVICE_TYPE_DUAL -> true
          else -> false
        }
      }
        .map {
          BleDevice(
            it,
            try {
              // Reading the name can throw, for example a SecurityException on Android 12 and
              // later without BLUETOOTH_CONNECT; the device is then listed with an empty name.
              it.name.orEmpty()
            } catch (e: Exception) {
              ""
            }
          )
        })
      if (ble) {
        // Adds scanned peripherals that are not already listed, matching them by address.
        for (peripheral in scanner.discovered) {
          if (devices.none { it.address2 == peripheral.address }) {
            devices.add(BleDevice(peripheral.device, peripheral.name))
          }
        }
        // While connected, the active device is added if it is neither bonded nor scanned, so the
        // current connection always appears in the list.
        if(GnssManager.isPrimaryConnected()) {
          when (val connection = GnssManager.connection) {
            is BleSerialConnection -> {
              val device = connection.deviceInfo
              if (devices.none { it.address2 == device.address2 }) devices.add(
                device
              )
            }
            is RoverConnection -> {
              val device = connection.device
              if (devices.none { it.address2 == device.address2 }) devices.add(
                device
              )
            }
            else -> {}
          }
        }
      }
      devices
    } else arrayListOf<BleDevice>()
    val labels = allDevices.map { InstrumentConnectionLabel(requireContext(), it) }
    instrumentListAdapter.items.addAll(labels)
  }

  fun ensureBluetoothEnabled() {
    // Runs at most once per 5000 ms. For example, after a check at t=1000, a call at t=3000
    // returns early and one at t=7000 runs.
    if ((System.currentTimeMillis() - lastBluetoothCheckTime ) < 5000) return
    lastBluetoothCheckTime = System.currentTimeMillis()
    val btManager = requireContext().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    if (!btManager.adapter.isEnabled) {
      val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
      // On Android 12 and later, asking to enable Bluetooth requires BLUETOOTH_CONNECT. The
      // timestamp is already updated, so a refused request also waits 5 s before it can show
      // again.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (ContextCompat.checkSelfPermission(
            requireActivity(),
            Manifest.permission.BLUETOOTH_CONNECT
          )
          != PackageManager.PERMISSION_GRANTED
        ) {
          Toast.makeText(
            requireContext(),
            getString(R.string.bluetooth_permission_not_available),
            Toast.LENGTH_SHORT
          ).show()
          return
        }
      }
      // Shows the system prompt to turn Bluetooth on; no result is read here.
      startActivity(enableBtIntent)
    }
  }
}
