/*
 * Runs the app's main map screen: it inflates the layout, binds toolbar, drawer and map buttons to
 * numbered ActionClickListener and MainActivityResultHandler actions, and watches view-model, GNSS
 * and project LiveData through numbered MainObserver instances. Startup work runs in
 * startupSequence only once permissions are in place; it then handles the launching intent and
 * opens the last project or the open-project dialog. Search, NFC and file-view intents go through
 * handleIntent, which leads to project or template import or to a BLE receiver connection. The
 * sidebar panel holds one sidebar fragment at a time, tracked weakly in sidebarFragment and
 * swapped by openSidebarFragment and closeSidebarFragment. onResume restarts the internal GNSS,
 * the compass listeners and NFC foreground dispatch, and onPause tells LocationManager2 the app is
 * in the background and turns NFC dispatch off.
 */
package np.com.softwel.swmaps

import app.callbacks.requireValue
import android.bluetooth.BluetoothManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import androidx.constraintlayout.motion.widget.DispatchRunnable
import app.ble.RoverConnection
import app.callbacks.ActivityStartCoroutine
import app.callbacks.TrackRefreshCoroutine
import app.gnss2.ConnectionState
import np.com.softwel.swmaps.gnss.services.GnssConnectionService
import app.about.AboutDialogFragment
import ui.projectattributes.ProjectAttributesFragment
import app.gnss2.BleDevice
import app.callbacks.ActionClickListener
import app.callbacks.ActivityHolder
import app.callbacks.BackPressExitCallback
import app.callbacks.ExportTypeClickListener
import app.callbacks.FileUtils
import app.callbacks.LoadingDialogs
import app.callbacks.MainActivityAction
import app.callbacks.MainActivityResultHandler
import app.callbacks.MainUiUpdater as MainObserver
import app.callbacks.MapStyleCallback
import app.callbacks.Prefs
import app.callbacks.SidebarFragment
import app.callbacks.StorageDirs
import app.callbacks.TemplateImporter
import app.callbacks.UnitFormatter
import app.callbacks.WakeLockReleaseHandler
import app.context.ProjectHelper
import compass.CompassSidebarFragment
import app.csvimport.CsvImportSheet
import app.database.gnss.AppDatabaseHolder
import app.db.GeometryType
import app.db.ProjectCopier
import app.db.ProjectDatabase
import app.db.ProjectStore
import app.dialogs.ConfirmDialogFragment
import app.dialogs.ConfirmDialogFragment.Companion.newInstance
import app.dialogs.ProgressDialogFragment
import app.util.DisplayScale
import app.feature.MapSyncAction
import app.quadevan.FeatureListSidebarFragment
import app.quadevan.RecordFeatureSidebarFragment
import app.serial.SwitchFunction
import app.geo.GeoUtils
import app.gnss.GnssLocationSource
import app.gnss.GnssManager
import app.gnss.CompassSensor
import app.gnss.GnssFix
import app.gnss.LocationListener2
import app.gnss.LocationManager2
import app.gnss.ObserverAdapter
import app.gnss.sidebar.GnssConnectionSidebarFragment
import app.gnss.sidebar.GnssStatusSidebarFragment
import app.gnss.sidebar.NtripSidebarFragment
import app.gnss.sidebar.SkyplotSidebarFragment
import app.gnss.sidebar.TiltSensorSidebarFragment
import app.codec.TypedWrapper
import app.io.deleteFile
import app.welvilix.LayersSidebarFragment
import app.map4.MapType
import app.map4.MapViewModel
import np.com.softwel.swmaps.libs.nfcutil.NfcUtil
import dialog.OpenProjectDialog
import app.sidebar.ProjectSidebarFragment
import app.settings.ProjectSettingsFragment
import app.export.template.ExportTemplateDialog
import app.map.TrackRecorderSidebarFragment
import tracking.TrackRecorder
import app.ui.binding.CardItemBinding
import app.ui.binding.MapLayoutBinding
import ui.ftp.FtpUploadSheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale

class MainActivity : AppCompatActivity(),
    ActivityHolder,
    NavigationView.OnNavigationItemSelectedListener,
    LocationListener2 {

    /**
     * The map screen binding, assigned in onCreate from the root binding's btnEdit; reading it
     * before onCreate throws because it is lateinit.
     */
    lateinit var binding: MapLayoutBinding
    /**
     * The root layout binding; its btnDelete, lblTitle and lblSubtitle are cast to the drawer, the
     * toolbar and the navigation view.
     */
    lateinit var rootBinding: CardItemBinding

    /** The map screen's binding under the name the sidebars and callbacks use. */
    val contentBinding: MapLayoutBinding get() = binding

    var loadingDialog: ProgressDialogFragment? = null
    var nfcAdapter: NfcAdapter? = null
    var timestamp: Long = 0L
    /**
     * Weak, so a sidebar fragment the FragmentManager has dropped is not kept alive here; it is
     * null before the first sidebar opens and holds an empty reference after closeSidebarFragment.
     */
    private var sidebarFragment: WeakReference<SidebarFragment?>? = null
    var paused: Boolean = false

    /**
     * Activity-scoped view model that outlives configuration changes; onCreate gives it a weak
     * reference back to this activity, and onDestroy empties that reference.
     */
    val viewModel: MapViewModel by viewModels()
    val mapViewModel: MapViewModel get() = viewModel
    /**
     * Passed to getMapAsync in onCreate, and only when Google Play services are available.
     */
    private val mapReadyCallback = MapStyleCallback(this)

    /**
     * Each launcher is registered in a property initializer, which is early enough for
     * registerForActivityResult; each gets its own MainActivityResultHandler, told apart by the
     * integer, so a result reaches the handler of the launcher that started it.
     */
    private val importProjectLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MainActivityResultHandler(this, 1))
    private val importTemplateLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MainActivityResultHandler(this, 2))
    private val settingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MainActivityResultHandler(this, 3))
    private val cameraLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MainActivityResultHandler(this, 4))
    /**
     * Public so code outside this class can start export and generic activities and still have
     * their results reach this activity's handlers.
     */
    val exportLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MainActivityResultHandler(this, 5))
    val activityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MainActivityResultHandler(this, 6))

    /**
     * Added to the back-press dispatcher at the start of onCreate and bound to this activity's
     * lifecycle.
     */
    private val backPressCallback: BackPressExitCallback = BackPressExitCallback(this)


    /**
     * Pins the font scale to 1.0, so the system font-size setting does not resize the layout; with
     * a system scale of 1.3 the log shows 1.3 but the layout uses 1.0. The override has to be in
     * place before resources are first read, which is why it comes before super.attachBaseContext.
     */
    override fun attachBaseContext(newBase: Context?) {
        val override = Configuration(newBase?.resources?.configuration)
        Log.e("FONT", "Current Scale: ${override.fontScale}")
        override.fontScale = 1.0f
        applyOverrideConfiguration(override)
        super.attachBaseContext(newBase)
    }

    /**
     * runOnUiThread runs the DispatchRunnable at once when the fix arrives on the main thread, and
     * otherwise posts it to the main thread.
     */
    override fun onLocationChanged(location: GnssFix) {
        runOnUiThread(DispatchRunnable(13, location, this))
    }

    override fun needsBackgroundUpdates(): Boolean {
        return false
    }

    /**
     * Reached from handleIntent for NDEF-discovered intents. With Bluetooth off it only shows a
     * toast; a tag whose message does not contain "SWGNSS" is ignored.
     */
    fun handleNfcIntent(intent: Intent) {
        val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        if (!bluetoothManager.adapter.isEnabled) {
            Toast.makeText(
                this@MainActivity, getString(R.string.bluetooth_adapter_is_disabled),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val name = NfcUtil.retrieveNFCMessage(intent)
        if (name.contains("SWGNSS")) {
            val nfcMessages = NfcUtil.getNfcMessages(intent)

            // Kept in a Ref holder so the dialog's positive action below can read the device that
            // the loop finds.
            val bleDevice = Ref.ObjectRef<BleDevice?>()
            for (message in nfcMessages) {
                // Records whose byte 1 is not zero are skipped; the loop stops at the first record
                // that gives a device, so if several records qualify only the first is used.
                val found = if (message[1] != 0.toByte()) {
                    null
                } else {
                    // The MAC address is stored in reverse byte order
                    val macBytes = byteArrayOf(
                        message[7], message[6], message[5], message[4], message[3],
                        message[2])
                    val appBluetoothManager = ProjectHelper.getAppContext()
                        .getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
                    val device = appBluetoothManager.adapter.getRemoteDevice(macBytes)
                    BleDevice(device, name)
                }
                bleDevice.element = found
                if (found != null) {
                    break
                }
            }
            // No usable record in the tag means no dialog appears.
            if (bleDevice.element == null) {
                return
            }

            val title = getString(R.string.connect_gnss_receiver)
            val message = getString(R.string.connect_to_gnss_1, name)
            val yes = getString(R.string.yes)
            val no = getString(R.string.no)
            val dialog = ConfirmDialogFragment()
            dialog.newInstance(title, message, yes, no, true)
            // The tag names an SW Maps GNSS receiver, which is connected over BLE the way the
            // connection sidebar connects that model.
            dialog.onPositive = {
                GnssManager.connectionState.value = ConnectionState.Connecting
                if (!GnssConnectionService.running) {
                    // The foreground service is started only when it is not already running, and
                    // the connection state is set to Connecting before the connection starts.
                    ContextCompat.startForegroundService(this, Intent(this, GnssConnectionService::class.java))
                }
                GnssManager.startConnection(RoverConnection(bleDevice.element!!))
            }
            dialog.show(this@MainActivity.supportFragmentManager, "")
        }
    }

    /**
     * One list serves both sharing and exporting; the share flag picks the dialog title and goes
     * to ExportTypeClickListener with the index the user taps. The order of the eight entries
     * therefore decides which format each index means there.
     */
    fun showShareOrExportDialog(share: Boolean) {
         val options = listOf(
            getString(R.string.project),
            getString(R.string.kmz),
            getString(R.string.shapefile),
            getString(R.string.geojson),
            getString(R.string.csv),
            getString(R.string.spreadsheet),
            getString(R.string.geopackage),
            getString(R.string.gpx)
        ).toTypedArray()

        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(if (share) R.string.share else R.string.export)
            .setItems(options, ExportTypeClickListener(this, share))
        val alertDialog = dialog.create()
        alertDialog.show()
    }



    /**
     * Returns null when no sidebar has been opened, after closeSidebarFragment, or once the
     * fragment has been garbage-collected.
     */
    fun getSidebarFragment(): SidebarFragment? {
        return sidebarFragment?.get()
    }

    /** After the chainage settings change: the track line is dropped and drawn again. */
    suspend fun refreshTrack() {
        TrackRefreshCoroutine(this, 0).run()
    }

    /** After the display settings change: the map reloads with them. */
    suspend fun doOnCreate() {
        ActivityStartCoroutine(this, 2).run()
    }

    /**
     * The steps before super.onCreate (edge-to-edge, back callback, Maps renderer request,
     * view-model back-reference and log-record cleanup) use no views; view inflation and every
     * listener come after it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.e("ACTIVITY", "Main Activity recreated!")
        enableEdgeToEdge()
        UnitFormatter.appContextRef = WeakReference(this)
        onBackPressedDispatcher.addCallback(this, backPressCallback)
        // The newest Maps renderer is requested before any map fragment loads; the callback only
        // logs which renderer was granted.
        MapsInitializer.initialize(
            this,
            MapsInitializer.Renderer.LATEST
        ) { renderer -> Log.i("MAPS", "Maps renderer: $renderer") }
        viewModel.activityRef = WeakReference(this)

        // Replaces the process-wide default handler for uncaught exceptions with
        // WakeLockReleaseHandler.
        Thread.setDefaultUncaughtExceptionHandler(WakeLockReleaseHandler())

        // cleanup un-recognized log file records!
        val dao = AppDatabaseHolder.database.gnssLogFileRecordDao()
        // GNSS log-file records are read synchronously here, on the main thread, before the layout
        // is set.
        val list = dao.loadAll()
        // listFiles returns null when the directory is missing or cannot be read; the filter below
        // then treats every record as having no file and deletes them all.
        val files = StorageDirs.rawDataDir.listFiles()
        // A record is deleted when no file in rawDataDir has its fileName. For example, with
        // records a.log and b.log and only a.log on disk, only b.log's record is removed.
        list.filter { f->
            !(files?.any { it?.name == f.fileName } ?: false)
        }.forEach { r->
            dao.delete(r)
        }


        super.onCreate(savedInstanceState)

        rootBinding = CardItemBinding.inflate(layoutInflater)
        setContentView(rootBinding.root)
        // Edge to edge: the drawer content keeps clear of the system bars, and the drawer menu
        // keeps clear of the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.drawerLayout)) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The drawer content is padded by all four system-bar insets, and the insets are
            // passed on unchanged.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
        // Returning CONSUMED stops the insets at the navigation view, so the drawer menu is not
        // padded a second time.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.navView)) { _, _ ->
            WindowInsetsCompat.CONSUMED
        }

        // From here on binding and contentBinding point at the map layout that all the map buttons
        // below live in.
        binding = rootBinding.btnEdit as MapLayoutBinding
        val topAppBar = rootBinding.lblTitle as MaterialToolbar
        // Each observer is tied to this activity's lifecycle, so it stops on destroy; the number
        // given to MainObserver chooses which UI update runs when the value changes.
        LoadingDialogs.loadingCount.observe(this, ObserverAdapter(3, MainObserver(this, 2)))
        val googleApi = GoogleApiAvailability.getInstance()
        val result = googleApi.isGooglePlayServicesAvailable(this)
        // Without Google Play services, the UI-mode menu item is hidden, drawing mode is forced on
        // and the map is set up without a Google map; a map type other than NONE is switched to
        // OSM.
        if (result != ConnectionResult.SUCCESS) {

            // Hide the menu item
            val navigationView = rootBinding.lblSubtitle as NavigationView
            val menu = navigationView.menu
            menu.findItem(R.id.nag_grp_ui_mode).isVisible = false

            // Start drawing mode
            viewModel.drawingMode.value = true
            viewModel.setupMap(null, binding.mapFragment)
            if (viewModel.mapType.value != MapType.NONE) {
                viewModel.mapType.postValue(MapType.OSM)
            }
        } else {
            // With Play services the map fragment is found in the layout, and mapReadyCallback
            // runs once the Google map is ready.
            val mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment?
            mapFragment?.getMapAsync(mapReadyCallback)
            val width = mapFragment?.view?.measuredWidth ?: resources.displayMetrics.widthPixels
            val height = mapFragment?.view?.measuredHeight ?: resources.displayMetrics.heightPixels

        }

        topAppBar.title = getString(R.string.sw_maps)

        LoadingDialogs.openProject.observe(this, ObserverAdapter(3, MainObserver(this, 3)))

        topAppBar.setOnMenuItemClickListener(MainActivityResultHandler(this@MainActivity, 0))
        topAppBar.setNavigationOnClickListener(ActionClickListener(this@MainActivity, 1))

        // Dark mode takes the dark navigation icon and the icon colour for title and subtitle;
        // light mode only swaps the navigation icon and keeps the toolbar's default text colours.
        if (Prefs.prefs.getBoolean("pref_dark_mode", false)){
            val navIcon = ContextCompat.getDrawable(this,
                R.drawable.ic_actionbar_dark
            )
            topAppBar.navigationIcon = navIcon
            topAppBar.setTitleTextColor(ContextCompat.getColor(this, R.color.icon_color))
            topAppBar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.icon_color))
        }else {
            val navIcon = ContextCompat.getDrawable(this,
                R.drawable.ic_actionbar_light
                )
            topAppBar.navigationIcon = navIcon
        }
        // Startup runs now only when requestPermissions returns true; the only other place that
        // starts it is onRequestPermissionsResult, once no permission comes back denied.
        if (ProjectHelper.requestPermissions(this)) {
            CoroutineScope(Dispatchers.Main).launch {
                startupSequence(this@MainActivity)
            }
        }
        (rootBinding.lblSubtitle as NavigationView).setNavigationItemSelectedListener(this)

        viewModel.mapType.observe(this, ObserverAdapter(3, MainObserver(this, 4)))
        viewModel.zoom.observe(this, ObserverAdapter(3, MainObserver(this, 5)))
        viewModel.autoRotate.observe(this, ObserverAdapter(3, MainObserver(this, 6)))
        viewModel.followLocation.observe(this, ObserverAdapter(3, MainObserver(this, 7)))
        // Each button's ActionClickListener number selects the action it runs, so these numbers
        // must stay in step with ActionClickListener.
        binding.btnZoomIn.setOnClickListener(ActionClickListener(this@MainActivity, 9))
        binding.btnZoomOut.setOnClickListener(ActionClickListener(this@MainActivity, 17))
        binding.btnRefreshMap.setOnClickListener(ActionClickListener(this@MainActivity, 23))
        binding.btnZoomExtents.setOnClickListener(ActionClickListener(this@MainActivity, 24))
        binding.btnMyLocation.setOnClickListener(ActionClickListener(this@MainActivity, 25))
        binding.btnLocationAutoRotate.setOnClickListener(ActionClickListener(this@MainActivity, 26))
        binding.btnCamera.setOnClickListener(ActionClickListener(this@MainActivity, 0))
        // The draw menu's open and close events go to the same result-handler class as the
        // launchers, under its own number.
        binding.drawMenu.setOnMenuToggleListener(MainActivityResultHandler(this@MainActivity, 7))
        viewModel.measureController.resultText.observe(this, ObserverAdapter(3, MainObserver(this, 11)))
        viewModel.measureController.mode.observe(this, ObserverAdapter(3, MainObserver(this, 13)))
        binding.btnUndoMeasure.setOnClickListener(ActionClickListener(this@MainActivity, 10))
        binding.btnMeasureLength.setOnClickListener(ActionClickListener(this@MainActivity, 11))
        binding.btnMeasureArea.setOnClickListener(ActionClickListener(this@MainActivity, 12))
        binding.btnSearch.setOnClickListener(ActionClickListener(this@MainActivity, 13))
        binding.btnResetRotation.setOnClickListener(ActionClickListener(this@MainActivity, 14))
        binding.drawMenuAdd.setOnClickListener(ActionClickListener(this@MainActivity, 15))
        binding.drawMenuDelete.setOnClickListener(ActionClickListener(this@MainActivity, 16))
        binding.drawMenuItem.setOnClickListener(ActionClickListener(this@MainActivity, 2))
        binding.drawMenuLayer.setOnClickListener(ActionClickListener(this@MainActivity, 3))
        binding.drawMenuRecGps.setOnClickListener(ActionClickListener(this@MainActivity, 4))
        binding.drawMenuSnap.setOnClickListener(ActionClickListener(this@MainActivity, 5))
        binding.drawMenuMove.setOnClickListener(ActionClickListener(this@MainActivity, 6))
        binding.drawMenuAddCoordinate.setOnClickListener(ActionClickListener(this@MainActivity, 7))
        binding.drawMenuCancelMove.setOnClickListener(ActionClickListener(this@MainActivity, 8))

        viewModel.pointEditor.selection.observe(this, ObserverAdapter(3, MainObserver(this, 8)))
        viewModel.pointEditor.feature.observe(this, ObserverAdapter(3, MainObserver(this, 9)))
        viewModel.pointEditor.tool.observe(this, ObserverAdapter(3, MainObserver(this, 10)))
        viewModel.pointEditor.editable.observe(this, ObserverAdapter(3, MainObserver(this, 12)))
        // The point editor calls this action when an edit is cancelled; the number picks the
        // MainActivityAction branch.
        viewModel.pointEditor.cancelAction = MainActivityAction(this@MainActivity, 3)
        GnssManager.connectionState.observe(this, ObserverAdapter(3, MainObserver(this, 14)))
        GnssManager.slantAvailable.observe(this, ObserverAdapter(3, MainObserver(this, 15)))
        GnssManager.secondaryConnectionState.observe(this, ObserverAdapter(3, MainObserver(this, 16)))

        binding.btnGnssConnection.setOnClickListener(ActionClickListener(this@MainActivity, 18))
        binding.btnNtripConnection.setOnClickListener(ActionClickListener(this@MainActivity, 19))
        binding.btnGnssStatus.setOnClickListener(ActionClickListener(this@MainActivity, 20))
        binding.btnGnssTilt.setOnClickListener(ActionClickListener(this@MainActivity, 21))
        binding.btnGnssAccuracy.setOnClickListener(ActionClickListener(this@MainActivity, 22))
        // Paired with removeLocationListener in onDestroy; fixes arrive through onLocationChanged.
        LocationManager2.addLocationListener(this)

        // Touches on the drawing view are reported to the view model's camera helper.
        binding.drawingView.listener = viewModel.cameraHelper

        viewModel.drawingMode.observe(this, ObserverAdapter(3, MainObserver(this, 0)))

        GnssManager.slantAvailable.observe(this, ObserverAdapter(3, MainObserver(this, 1)))

        // The expiry label is shown only when the evaluation text has something other than
        // whitespace, and then it shows that text.
        if (ProjectHelper.getEvaluationText().isBlank()) {
            binding.lblExpiry.visibility = View.GONE
        } else {
            binding.lblExpiry.visibility = View.VISIBLE
            binding.lblExpiry.text = ProjectHelper.getEvaluationText()

        }

        // Null on a device without NFC; onPause and onResume skip NFC work in that case.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this@MainActivity)



    }

    /**
     * Returns true so the inflated main menu is shown in the options menu.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }


    /**
     * The view model's back-reference is emptied before the activity goes away, so code going
     * through it finds no activity afterwards.
     */
    override fun onDestroy() {
        viewModel.activityRef = WeakReference(null)
        LocationManager2.removeLocationListener(this)

        super.onDestroy()
    }


    /**
     * The drawer closes first whatever is picked; every id, matched or not, returns true.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        (rootBinding.btnDelete as DrawerLayout).closeDrawers()
        when(item.itemId) {

            R.id.nav_project -> {
                openSidebarFragment(ProjectSidebarFragment())
            }
            R.id.nav_project_settings -> {
                openSidebarFragment(ProjectSettingsFragment())

            }
            R.id.nav_project_attributes -> {
                openSidebarFragment(ProjectAttributesFragment())
            }
            R.id.nav_layers -> {
                openSidebarFragment(LayersSidebarFragment())

            }
            R.id.nav_zoom_extent -> {
                viewModel.zoomToAllFeatures(binding.mapFragment)
            }
            R.id.nav_search -> {
                onSearchRequested()
            }
            R.id.nav_feature_list -> {
                openSidebarFragment(FeatureListSidebarFragment())
            }
            R.id.nav_ext_gps -> {
                openSidebarFragment(GnssConnectionSidebarFragment())
            }
            R.id.nav_gps_skyplot -> {
                openSidebarFragment(SkyplotSidebarFragment())

            }

            R.id.nav_gps_status -> {
                openSidebarFragment(GnssStatusSidebarFragment())
            }

            R.id.nav_gps_ntrip -> {
                openSidebarFragment(NtripSidebarFragment())

            }

            R.id.nav_gps_tilt_correction -> {
                openSidebarFragment(TiltSensorSidebarFragment())

            }
            R.id.nav_record_feature -> {
                openRecordFeatureSidebar()
            }
            R.id.nav_record_track -> {
                openSidebarFragment(TrackRecorderSidebarFragment())
            }
            R.id.nav_record_photo -> {
                capturePhoto()
            }
            R.id.nav_import_csv -> {
                // The CSV import and FTP upload sheets start with an empty argument bundle.
                CsvImportSheet().apply {
                    arguments = Bundle()
                }.show(supportFragmentManager, "")
            }
            R.id.nav_compass ->{
                openSidebarFragment(CompassSidebarFragment())
            }
            // postValue hands the change to the main thread, so drawing-mode observers see it on a
            // later main-thread pass, not during this call.
            R.id.nav_map_mode -> {
                viewModel.drawingMode.postValue(false)
            }
            R.id.nav_drawing_mode -> {
                viewModel.drawingMode.postValue(true)
            }
            R.id.nav_upload -> {
                FtpUploadSheet().apply {
                    arguments = Bundle()
                }.show(supportFragmentManager, "")
            }
            R.id.nav_share -> {
                showShareOrExportDialog(true);
            }
            R.id.nav_export -> {
                showShareOrExportDialog(false);
            }
            R.id.nav_export_template -> {
                // The same template dialog is used for export and share; only the "share" argument
                // differs.
                val bundle = Bundle()
                bundle.putBoolean("share", false)
                val dialog = ExportTemplateDialog().apply {
                    arguments = bundle
                }
                dialog.show(this@MainActivity.supportFragmentManager, dialog.tag)
            }
            R.id.nav_share_template -> {
                val bundle = Bundle()
                bundle.putBoolean("share", true)
                val dialog = ExportTemplateDialog().apply {
                    arguments = bundle
                }
                dialog.show(this@MainActivity.supportFragmentManager, dialog.tag)
            }
            R.id.nav_import_project -> {
                // An openable-document picker of any MIME type limited to local files; the file
                // type is checked only later, by its name, in importProject or importTemplate.
                val dataIntent = Intent()
                dataIntent.addCategory(Intent.CATEGORY_OPENABLE)
                dataIntent.type = "*/*"

                dataIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                dataIntent.action = Intent.ACTION_OPEN_DOCUMENT

                val title = this.getString(R.string.select_a_project_file)
                val i = Intent.createChooser(dataIntent, title)
                // Because the launchers differ, the chosen file reaches result handler 1 for
                // projects and handler 2 for templates.
                importProjectLauncher.launch(i)
            }
            R.id.nav_import_template -> {
                val dataIntent = Intent()
                dataIntent.addCategory(Intent.CATEGORY_OPENABLE)
                dataIntent.type = "*/*"

                dataIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                dataIntent.action = Intent.ACTION_OPEN_DOCUMENT

                val title = this.getString(R.string.select_a_project_file)
                val i = Intent.createChooser(dataIntent, title)
                importTemplateLauncher.launch(i)
            }
            // The settings result goes to handler 3 when SettingsActivity returns.
            R.id.nav_settings -> {
                val i = Intent(this, SettingsActivity::class.java)
                settingsLauncher.launch(i)
            }
            R.id.nav_about -> {
                val dialog = AboutDialogFragment()
                dialog.show(this@MainActivity.supportFragmentManager, "")
            }
        }
        return true
    }

    /**
     * Intents that reach a running activity, such as NFC tags sent by foreground dispatch, go
     * through handleIntent; any exception is printed and not passed on.
     */
    override fun onNewIntent(intent: Intent?) {
        try {
            super.onNewIntent(intent)
            handleIntent(intent)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * The background notice and disabling NFC foreground dispatch happen before super.onPause; an
     * exception in either is printed so that super.onPause still runs.
     */
    override fun onPause() {
        try {
            LocationManager2.onEnterBackground()

            nfcAdapter?.let { NfcUtil.disableNFCInForeground(it, this) }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 5000 is handled; other codes go only to the super call.
        if (requestCode == 5000) {
            // Incremented once for each denied permission; startup goes on only while it stays 0.
            // For example, three permissions with one denied give one Retry/Exit dialog and no
            // startup.
            var granted = 0
            for (i in permissions.indices) {
                val result = grantResults[i]
                if (result == PackageManager.PERMISSION_DENIED) {
                    granted++
                    val title = getString(R.string.app_name)
                    val message = getString(R.string.permission_error_message)
                    val yes = getString(R.string.retry)
                    val no = getString(R.string.exit)
                    val dialog = ConfirmDialogFragment()
                    dialog.newInstance(title, message, yes, no, true)
                    // Not cancelable, so the user has to pick Retry or Exit.
                    dialog.isCancelable = false
                    dialog.onPositive = MainActivityAction(this@MainActivity, 0)
                    dialog.onNegative = MainActivityAction(this, 1)
                    dialog.show(this@MainActivity.supportFragmentManager, "")

                }
            }

            // An empty permissions array, as with a cancelled request, shows no dialog and starts
            // nothing.
            if (granted == 0 && permissions.isNotEmpty()) {
                CoroutineScope(Dispatchers.Main).launch {
                    startupSequence(this@MainActivity)
                }
            }
        }
    }

    /**
     * Runs after super.onResume; the steps are wrapped so that a failure is printed and does not
     * crash the activity.
     */
    override fun onResume() {
        super.onResume()
        try {
            // Set again on every resume, so the formatter refers to the current activity instance
            // after a recreate.
            UnitFormatter.appContextRef = WeakReference(this)

            if (ProjectHelper.hasAllPermissions()) {
                LocationManager2.isInBackground = false
                Log.i("SWLOC", "App to foreground!")
                // The internal GPS and compass resume only when no external GNSS is connected.
                if (!LocationManager2.isExternalGnssConnected()) {
                    // Resume internal GPS!
                    GnssLocationSource.enableUpdates()
                    val listener = CompassSensor
                    try {
                        // Unregistering first means the listener is not registered twice for a
                        // sensor after several resumes; failures in either step are ignored.
                        CompassSensor.sensorManager?.unregisterListener(listener,
                            CompassSensor.accelerometer);
                        CompassSensor.sensorManager?.unregisterListener(listener,
                            CompassSensor.magnetometer);

                    }catch(ex: Exception) {}
                    try {
                        CompassSensor.sensorManager?.registerListener(listener,
                            CompassSensor.accelerometer, SensorManager.SENSOR_DELAY_UI)
                        CompassSensor.sensorManager?.registerListener(listener,
                            CompassSensor.magnetometer, SensorManager.SENSOR_DELAY_UI)
                    } catch (ex: Exception) {}
                }
            }
            // Tags scanned while the activity is in front are sent to MainActivity and reach
            // handleNfcIntent through onNewIntent and handleIntent.
            nfcAdapter?.let {
                NfcUtil.enableNFCInForeground(it, this,
                    MainActivity::class.java)
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Handles three actions (search, NDEF discovered and view) in turn; a null intent or a null
     * action returns at once.
     */
    fun handleIntent(intent: Intent?) {
        try {

            if (intent == null) {
                return
            }
            val action = intent.action ?: return
            if (Intent.ACTION_SEARCH == action) {
                val dataString = intent.dataString
                    ?: return
                // The search data string is parsed into a selection item, which is opened and then
                // zoomed to with factor 1.2 around its bounding box.
                val layer = GeoUtils.parseSelectionItem(dataString)

                viewModel.openEntity(layer)
                viewModel.zoomToBounds(layer.boundingBox, binding.mapFragment, 1.2)
            }
            if (NfcAdapter.ACTION_NDEF_DISCOVERED == action) {
                handleNfcIntent(intent)
            }
            if (Intent.ACTION_VIEW == action) {
                val data = intent.data ?: return

                val docFile = DocumentFile.fromSingleUri(this, data) ?: return
                val filename = docFile.name ?:return
                // Extensions are matched case-sensitively, so a file named survey.SWMZ matches no
                // branch and nothing happens.
                if (filename.endsWith(".swmz") || filename.endsWith(".swm2") || filename.endsWith(".swmaps")) {
                    importProject(docFile)
                } else if (filename.endsWith(".swmt") || filename.endsWith(".swmr")) {
                    importTemplate(docFile)
                }
            }
            // Reached only when no early return fired. Clearing the activity's intent means a
            // later startupSequence passes null to handleIntent, which returns at once.
            setIntent(null)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * The extension check repeats the one in handleIntent because this method can also be called
     * directly, for example from the template picker's result.
     */
    fun importTemplate(fileDoc: DocumentFile) {
        val filename = fileDoc.name ?: return
        if (!(filename.endsWith(".swmt") || filename.endsWith(".swmr"))){
            Toast.makeText(this, getString(R.string.invalid_project_file),
                Toast.LENGTH_SHORT).show()
            return
        }
        val importer = TemplateImporter(this, fileDoc)
        // The picked document is first copied into the Temp folder under the storage root; when
        // the copy gives null, the method ends with no message.
        val file = FileUtils.copyDocumentToDir(fileDoc, File(StorageDirs.storageRoot,
            "Temp"))
        if (file != null) {
            val name = file.name
            val fileName = File(StorageDirs.templatesDir, name)
            // A template of the same name in templatesDir is replaced only after the user
            // confirms; otherwise the import runs at once.
            if (fileName.exists()) {
                val title = getString(R.string.replace_template)
                val message = getString(R.string.template_exists_msg, name)
                val yes = getString(R.string.yes)
                val no = getString(R.string.no)
                val dialog = ConfirmDialogFragment()
                dialog.newInstance(title, message, yes, no, true)
                dialog.onPositive = { importer.importFile(file, fileName) }
                dialog.show(this@MainActivity.supportFragmentManager, "")
            } else {
                importer.importFile(file, fileName)
            }
        }
    }

    fun openRecordFeatureSidebar() {
        // The current project is the value held by openProject. With no project open, nothing
        // happens.
        val db = LoadingDialogs.openProject.value as ProjectDatabase?
            ?: return
        // With no open project the method has already returned; a count of zero offers to create a
        // layer (action 2) in place of opening the recording sidebar.
        val count = db.queryInt("SELECT COUNT(*) FROM feature_layers;")
        if (count <= 0) {
            val dialog = ConfirmDialogFragment()
            val noMessage = getString(R.string.no)
            val title = getString(R.string.create_layer)
            val message = getString(R.string.no_feature_layer_msg)
            val yes = getString(R.string.yes)
            dialog.newInstance(title, message, yes, noMessage, true)
            dialog.onPositive = MainActivityAction(this, 2)
            dialog.show(this@MainActivity.supportFragmentManager, "")
            return
        }
        val bundle = Bundle()
        // Empty layer and feature ids start the recording sidebar with nothing picked.
        bundle.putString("layerId", "")
        bundle.putString("featureId", "")
        val fr = RecordFeatureSidebarFragment()
        fr.arguments = bundle
        openSidebarFragment(fr)
    }

    /**
     * Shows the sidebar panel and swaps in fr, unless a sidebar with the same title is already
     * open, fr's canLeave refuses, or the current sidebar's canClose returns false. For example,
     * picking Layers while Layers is open only makes sure the panel is shown.
     */
    fun openSidebarFragment(fr: SidebarFragment) {
        binding.drawMenu.close(true)
        binding.sidebar.visibility = View.VISIBLE
        val currentFragment = getSidebarFragment()
        if (currentFragment?.getTitle() == fr.getTitle()){
            // Fragment already opened, return!
            return
        }
        if (!fr.canLeave(this)) {
            return
        }
        if (getSidebarFragment()?.canClose(this) == false){
            return
        }
        // The current sidebar is closed with freshStart false, so the panel stays visible for the
        // new fragment.
        if (getSidebarFragment() != null) {
            closeSidebarFragment(false)
        }
        // Every newly opened sidebar starts at 320 dp wide, even if the previous one had been
        // widened.
        val lp = binding.sidebar.layoutParams as ConstraintLayout.LayoutParams
        lp.width = DisplayScale.dpToPx(320f)
        binding.sidebar.layoutParams = lp
        val fm = supportFragmentManager
        // commit throws once the activity state has been saved; the retry uses
        // commitAllowingStateLoss, so the transaction still runs but may be lost if the activity
        // is restored.
        try {
            fm.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                .replace(R.id.sidebar, fr)
                .commit()
        } catch (ex: Exception) {
            ex.printStackTrace()
            fm.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                .replace(R.id.sidebar, fr)
                .commitAllowingStateLoss()
        }
        // Set only after the transaction has been requested, so the checks above compared against
        // the previous sidebar.
        sidebarFragment = WeakReference(fr)
    }
    fun resetSidebarWidth() {
        val lp = binding.sidebar.layoutParams as ConstraintLayout.LayoutParams
        lp.width = DisplayScale.dpToPx(320f)
        binding.sidebar.layoutParams = lp
    }

    /**
     * Width -1 is MATCH_PARENT: a full-width sidebar goes back to 320 dp, and any other width
     * becomes full width.
     */
    fun toggleSidebarWidth() {
        val lp = binding.sidebar.layoutParams as ConstraintLayout.LayoutParams
        if (lp.width == -1) {
            resetSidebarWidth()
            return
        }
        val lp1 = binding.sidebar.layoutParams as ConstraintLayout.LayoutParams
        lp1.width = -1
        binding.sidebar.layoutParams = lp1
    }
    /**
     * Handles the .swmz, .swm2 and .swmaps formats. The copied file's name without extension
     * becomes the project name, and the outcome reaches the TypedWrapper callback as true or
     * false.
     */
    fun importProject(fileDoc: DocumentFile) {
        val filename = fileDoc.name ?: return
        if (!(filename.endsWith(".swmz") || filename.endsWith(".swm2") || filename.endsWith(".swmaps"))){
            Toast.makeText(this, getString(R.string.invalid_project_file),
                Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, getString(R.string.importing_project),
            Toast.LENGTH_SHORT).show()
        // The loading indicator is raised before the copy into Temp starts.
        LoadingDialogs.showLoading(1)
        val file = FileUtils.copyDocumentToDir(fileDoc, File(StorageDirs.storageRoot,
            "Temp"))

        if (file != null) {
            // The TypedWrapper holds the result function that MapSyncAction's import hands the
            // outcome to.
            val callback = TypedWrapper(13)
            callback.target = SwitchFunction(13)
            val newName = file.nameWithoutExtension
            // The name check ignores case: importing Survey.swm2 when a project called survey
            // exists only shows a toast and reports false.
            val currentProjects = GeoUtils.listProjectNames().map { it.lowercase(Locale.ROOT) }
            if (currentProjects.contains(newName.lowercase(Locale.ROOT))) {
                Toast.makeText(this, "Project having name $newName exists!", Toast.LENGTH_SHORT)
                    .show()
                callback.onResult(false)
            } else if (file.extension.lowercase(Locale.ROOT) == "swm2") {
                // An existing folder of this name is deleted and recreated, and the file is then
                // moved in as database.swm2.
                val newName = file.nameWithoutExtension
                val newDir = File(StorageDirs.projectsDir, newName)
                deleteFile(newDir)
                newDir.mkdirs()
                val targetFile = File(newDir, "database.swm2")
                if (file.renameTo(targetFile)) {
                    callback.onResult(true)
                    Toast.makeText(this, R.string.project_imported, Toast.LENGTH_SHORT).show()
                } else {
                    callback.onResult(false)
                    Toast.makeText(this, R.string.project_import_failed, Toast.LENGTH_SHORT).show()
                }

            } else if (file.extension.lowercase(Locale.ROOT) == "swmaps") {
                try {
                    val newName = file.nameWithoutExtension
                    val newDir = File(StorageDirs.projectsDir, newName)
                    deleteFile(newDir)
                    newDir.mkdirs()
                    // The .swmaps file is read through ProjectStore and its contents copied into a
                    // new ProjectDatabase; any exception reports false and shows the failure
                    // toast.
                    val source = ProjectStore(this, file)
                    val target = ProjectDatabase(newName, false)
                    val copier = ProjectCopier(target, source)
                    copier.copyProject()
                    callback.onResult(true)
                    Toast.makeText(ProjectHelper.getAppContext(), R.string.project_imported, Toast.LENGTH_SHORT).show()
                } catch (ex:Exception) {
                    ex.printStackTrace()
                    callback.onResult(false)
                    Toast.makeText(ProjectHelper.getAppContext(), R.string.project_import_failed,
                        Toast.LENGTH_SHORT).show()
                }
            } else if (file.extension.lowercase(Locale.ROOT) == "swmz") {
                // .swmz archives are handled on the IO dispatcher by MapSyncAction, which reports
                // through the same callback, so this method returns before that import ends.
                CoroutineScope(Dispatchers.IO).launch {
                    MapSyncAction(2, file, callback).run()
                }
            }
            // Registers the Temp copy's path for deletion when the VM exits; after a successful
            // .swm2 move nothing is left at that path.
            file.deleteOnExit()
        }
    }

    /**
     * Photos are stored in the open project's media folder under a name made from the project name
     * and the capture time, and the camera app writes straight to that file.
     */
    fun capturePhoto() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Without an app that handles image capture, only a toast is shown.
        if (takePictureIntent.resolveActivity(packageManager) == null) {
            Toast.makeText(this, R.string.no_camera_app_found, Toast.LENGTH_SHORT).show()
            return
        }
        val loc = LocationManager2.getLastLocation()
        // Without a location fix no photo is taken. Any file named by pendingPhotoName from an
        // earlier capture is deleted from the project's media directory.
        if (loc == null) {
            Toast.makeText(this, R.string.location_not_available, Toast.LENGTH_SHORT).show()
            // A blank pendingPhotoName means there is no earlier file to delete.
            if (!(LoadingDialogs.pendingPhotoName.isBlank())) {
                val liveData = LoadingDialogs.openProject
                val project = (liveData.value as ProjectDatabase?)
                    ?: (liveData.requireValue() as ProjectDatabase)
                deleteFile(File(project.getMediaDir(), LoadingDialogs.pendingPhotoName))
            }
            return
        }
        val liveData = LoadingDialogs.openProject
        val project = (liveData.value as ProjectDatabase?)
            ?: (liveData.requireValue() as ProjectDatabase)
        val projectName = project.projectName
        // The time stamp goes down to milliseconds, so two captures in the same second still get
        // different names.
        val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US)
        val filename = projectName + "_" + dateFormat.format(System.currentTimeMillis()) + ".jpg"
        val mediaProject = (liveData.value as ProjectDatabase?)
            ?: (liveData.requireValue() as ProjectDatabase)
        val photoFile = File(mediaProject.getMediaDir(), filename)

        // getUriForFile throws when no FileProvider with this authority is declared, or when the
        // media folder lies outside its configured paths.
        val photoUri: Uri? = FileProvider.getUriForFile(
            this,
            applicationContext.packageName + ".provider",
            photoFile)


        // For SDK 21 and lower the URI is also set as the intent's ClipData, which is where the
        // read and write grant flags below take effect.
        if (Build.VERSION.SDK_INT <= 21) {
            @Suppress("DEPRECATION")
            takePictureIntent.clipData = ClipData.newRawUri("", photoUri)

        }
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // pendingPhotoName holds the expected file name while the camera app runs.
        LoadingDialogs.pendingPhotoName = filename
        // The result goes to handler 4, which can then find the photo by pendingPhotoName.
        cameraLauncher.launch(takePictureIntent)

    }


    /**
     * Does nothing when no sidebar is tracked; otherwise the fragment is removed with the slide
     * animation, and the tracked reference is cleared whether or not the commit fell back.
     */
    override fun closeSidebarFragment(freshStart: Boolean) {
        if (getSidebarFragment() == null) {
            return
        }
        val fm = supportFragmentManager
        try {
            // A full close (freshStart) also hides the empty sidebar panel once the removal is
            // committed; a switch to another sidebar keeps it shown.
            fm.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                .remove(getSidebarFragment() as Fragment)
                .runOnCommit { if (freshStart) binding.sidebar.visibility = View.GONE }
                .commit()
        } catch (ex: Exception) {
            // After the state is saved, the same removal is retried with commitAllowingStateLoss.
            ex.printStackTrace()
            fm.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                .remove(getSidebarFragment() as Fragment)
                .runOnCommit { if (freshStart) binding.sidebar.visibility = View.GONE }
                .commitAllowingStateLoss()
        }
        // Cleared right after the removal is requested, so getSidebarFragment returns null even
        // before the transaction has run.
        sidebarFragment = WeakReference(null)
    }


    /**
     * Sets the draw menu's buttons from the point editor's selection and feature; drawMenuSnap and
     * drawMenuCancelMove are left unchanged here.
     */
    fun updateMapButtons() {
        val feature = viewModel.pointEditor.selection.value
        // No selection hides every editing button except snap and cancel-move.
        if (feature == null) {
            binding.drawMenuAdd.visibility = View.GONE
            binding.drawMenuDelete.visibility = View.GONE
            binding.drawMenuItem.visibility = View.GONE
            binding.drawMenuRecGps.visibility = View.GONE
            binding.drawMenuMove.visibility = View.GONE
            binding.drawMenuAddCoordinate.visibility = View.GONE
            return
        }
        binding.drawMenuMove.visibility = View.VISIBLE
        // A point selection shows add, delete, GPS record and add-coordinate, hides the item
        // button, and labels add as adding a point.
        if (feature.geometryType == GeometryType.Point) {
            binding.drawMenuAdd.visibility = View.VISIBLE
            binding.drawMenuDelete.visibility = View.VISIBLE
            binding.drawMenuItem.visibility = View.GONE
            binding.drawMenuRecGps.visibility = View.VISIBLE
            binding.drawMenuAddCoordinate.visibility = View.VISIBLE
            binding.drawMenuAdd.setLabelText(getString(R.string.add_point))
            return
        }
        binding.drawMenuItem.visibility = View.VISIBLE
        // For other geometry types the item button is shown, and the rest appear only when the
        // point editor also has a feature.
        if (viewModel.pointEditor.feature.value == null) {
            binding.drawMenuAdd.visibility = View.GONE
            binding.drawMenuDelete.visibility = View.GONE
            binding.drawMenuRecGps.visibility = View.GONE
            binding.drawMenuAddCoordinate.visibility = View.GONE
            return
        }
        binding.drawMenuAdd.visibility = View.VISIBLE
        binding.drawMenuDelete.visibility = View.VISIBLE
        binding.drawMenuRecGps.visibility = View.VISIBLE
        binding.drawMenuAddCoordinate.visibility = View.VISIBLE
    }

    companion object {
        val initialValue: Int = 0

        /**
         * Called from onCreate or onRequestPermissionsResult on the main dispatcher; it starts the
         * location sources, waits for the folder setup, and then opens a project unless one is
         * already open.
         */
        suspend fun startupSequence(act: MainActivity) {
            val loc = GnssLocationSource
            // The NMEA listener is added, and updates are enabled, whether or not an external
            // receiver is connected.
            GnssLocationSource.locationManager.addNmeaListener(loc)
            loc.enableUpdates()
            LocationManager2.isInBackground = false
            Log.i("SWLOC", "App to foreground!")
            if (!LocationManager2.isExternalGnssConnected()) {
                // Resume internal GPS!
                loc.enableUpdates()
                val listener = CompassSensor
                // The compass listeners are unregistered and then registered again, as in
                // onResume, with each step's failures ignored.
                try {
                    var sensor: Sensor? = CompassSensor.accelerometer
                    CompassSensor.sensorManager?.unregisterListener(listener, sensor);
                    sensor = CompassSensor.magnetometer
                    CompassSensor.sensorManager?.unregisterListener(listener,
                        sensor)
                } catch(ex: Exception) {}
                try {
                    var sensor: Sensor?= CompassSensor.accelerometer
                    CompassSensor.sensorManager?.registerListener(listener,
                        sensor, SensorManager.SENSOR_DELAY_UI)
                    sensor = CompassSensor.magnetometer
                    CompassSensor.sensorManager?.registerListener(listener,
                        sensor, SensorManager.SENSOR_DELAY_UI)
                } catch (ex: Exception) {}
            }
            // Nothing below runs until FileUtils.awaitFolderSetup returns, so intent handling and
            // opening a project wait for the storage folders.
            FileUtils.awaitFolderSetup()
            // When a project is already open, for example after the activity is recreated, startup
            // stops here and the current intent is not handled.
            if (LoadingDialogs.openProject
                    .value != null){
                return
            }

            // An intent that opened the app, such as a project file, is handled before the last
            // project is reopened.
            act.handleIntent(act.intent)

            // While a track is recording, or when a project exists, the last open project opens
            // without asking. Without any project the open/new project dialog is shown.
            if (TrackRecorder.recording) {
                // Both branches open the last project; recording a track does so without checking
                // for a saved project name.
                GeoUtils.openLastProject()
            } else if (GeoUtils.getLastOpenProjectName() != null) {
                GeoUtils.openLastProject()
            }
            else {
                val fragment = OpenProjectDialog()
                val fm = act.supportFragmentManager
                // show throws after the state is saved; the fallback adds the dialog with
                // commitAllowingStateLoss.
                try {
                    fragment.show(fm, "")
                } catch (ex: Exception) {
                    fm.beginTransaction().add(fragment, "").commitAllowingStateLoss()
                }

            }



        }
    }
}

/** Hands [ok] to the result function a TypedWrapper(13) holds (MapSyncAction's import calls it too). */
@Suppress("UNCHECKED_CAST")
private fun TypedWrapper.onResult(ok: Boolean) {
    (target as (Any?) -> Any?).invoke(ok)
}
