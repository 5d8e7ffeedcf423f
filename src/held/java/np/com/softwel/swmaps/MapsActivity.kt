/*
 * Runs the main map screen. It holds the map fragment, the navigation drawer, the options menu and
 * a sidebar that shows one SidebarFragment at a time. When the map is ready and permissions are
 * granted, initializeMapState runs the initialisers and opens or restores a project.
 * updateProjectState then clears caches and reloads layers through AppState.mapController. Results
 * from other activities are handled at once while resumed, or kept in pending flags until startup
 * or onPostResume. Incoming intents can import files, move the camera to a search hit, or ask for
 * a recorder or GNSS panel on the next resume.
 */
package np.com.softwel.swmaps

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.github.angads25.filepicker.model.DialogConfigs
import com.github.angads25.filepicker.model.DialogProperties
import com.github.angads25.filepicker.view.FilePickerDialog
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.navigation.NavigationView
import common.AppConfig
import common.AppState
import common.AppStorage
import common.DensityUtils
import common.DrawerUtils
import common.FileAccess
import common.FileAttributeManager
import common.PrefsUtil
import common.ProjectSession
import dialogs.AboutDialog
import dialogs.CsvExportDialog
import dialogs.ExportTemplateDialog
import dialogs.GeoJsonExportDialog
import dialogs.GeoPackageExportDialog
import dialogs.InputDialog
import dialogs.KmzExportDialog
import dialogs.LayerCreateDialog
import dialogs.MessageDialog
import dialogs.ProjectPickerDialog
import dialogs.ShapefileExportDialog
import dialogs.SpreadsheetExportDialog
import dialogs.UploadDialog
import fragments.CompassFragment
import fragments.FeatureRecorderFragment
import fragments.GnssConnectionFragment
import fragments.GpsStatusFragment
import fragments.LayersFragment
import fragments.NtripFragment
import fragments.ProjectAttributesFragment
import fragments.ProjectFragment
import fragments.SidebarFragment
import fragments.SidebarHost
import fragments.SkyplotFragment
import fragments.SsageFragment
import fragments.TrackRecorderFragment
import gnss.BluetoothGnssDevice
import gnss.GnssEvents
import gnss.UsbGnssDevice
import initialization.DataInitializer
import initialization.ResourceInitializer
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import mapping.ConnectionType
import mapping.DrawingController
import mapping.MapActivityRef
import mapping.MeasureController
import media.Photo
import model.FeatureLayer
import model.FeatureTrack
import model.LineStyleType
import model.SymbolCache
import np.com.softwel.swmaps.cad.ViewControl
import np.com.softwel.swmaps.exports.swmz.ProjectExportService
import np.com.softwel.swmaps.gps.GnssConnectionService
import np.com.softwel.swmaps.map.mapscaleview.MapScaleView
import np.com.softwel.swmaps.tracking.TrackFeatureService
import np.com.softwel.swmaps.tracking.TrackRecorderService
import projects.ImportQueue
import projects.Project
import projects.ProjectArchiver
import projects.ProjectImporter
import projects.ProjectLoader
import projects.TemplateWriter

/**
 * Implements the map-ready callback for the map fragment, the drawer item listener, and
 * SidebarHost, so sidebar fragments can ask this activity to close the panel or toggle its width.
 */
class MapsActivity :
    AppCompatActivity(),
    OnMapReadyCallback,
    NavigationView.OnNavigationItemSelectedListener,
    SidebarHost {

    /**
     * True from onPostResume until onPause. onActivityResult reads it to decide whether a result
     * is processed now or parked in one of the pending flags below.
     */
    private var resumed = false
    /**
     * Becomes true only at the end of the storage-accessible callback in initializeMapState.
     * onPostResume handles pending results only after that point, so they wait until a project has
     * been opened.
     */
    private var restoreReady = false
    /**
     * Set when an attributesRequestCode result arrives while paused. It is cleared after
     * processAttributesResult runs in initializeMapState or onPostResume.
     */
    private var pendingAttributesRestore = false
    /**
     * Despite its name, this flag is set for layersRequestCode results and is replayed with
     * processLayersResult.
     */
    private var pendingCompassRestore = false
    /**
     * Set for measureRequestCode results that arrive while paused and replayed with
     * processMeasureResult.
     */
    private var pendingTrackRestore = false
    /**
     * Set by updateProjectState when no map controller exists yet. onMapReady then loads layers
     * and features once the controller has been built.
     */
    private var pendingFeatureRestore = false

    /**
     * Assigned only in onMapReady. It stays null until the map fragment has delivered the map.
     */
    private var googleMap: GoogleMap? = null
    /**
     * These three request flags are filled from intent extras in onNewIntent and consumed in
     * onPostResume. Only one is acted on per resume, in the order external GPS, then track, then
     * feature, and all three are then reset.
     */
    private var trackRecorderRequested = false
    private var featureRecorderRequested = false
    private var externalGpsRequested = false

    /**
     * Created in onCreate with this activity. updateProjectState works through the ProjectSession
     * object itself rather than this instance.
     */
    private var controller: ProjectSession? = null

    /**
     * Stays true for 2000 ms after the first back press, so a second press inside that window
     * leaves the activity.
     */
    private var backPressedOnce = false

    //** Fragment currently shown in the sidebar
    var currentFragment: WeakReference<SidebarFragment>? = null
        /**
         * Written only by showFragment and clearCurrentFragment. onBackPressed tests the
         * reference, not its referent, to decide whether the sidebar counts as open.
         */
        private set

    /**
     * Maps a view resource id to the view found in this activity's layout. Entries are kept for
     * the whole life of the activity.
     */
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * Looks the view up once and then serves it from viewCache. Most of the class goes through
     * this instead of findViewById.
     */
    fun findViewCached(id: Int): View? {
        return viewCache.getOrPut(id) {
            // The bare return leaves findViewCached itself, so a missing view is never stored. A
            // later call with the same id searches the layout again instead of getting a cached
            // null.
            findViewById<View>(id) ?: return null
        }
    }

    //**Request Codes for Activities Started from this Activity
    val layersRequestCode = 2
    /**
     * Request codes 1, 2 and 3 are public and matched in onActivityResult. They must stay distinct
     * from the private codes below, or two results would fall into the same branch.
     */
    val measureRequestCode = 3

    /**
     * Its lastFile, featureTag, featureID, oldFileName and attributeFieldID are written in
     * onSaveInstanceState and read back in onRestoreInstanceState. This lets deferred results be
     * processed after the activity is recreated.
     */
    val fileAttributeManager = FileAttributeManager(this)

    //**Providers Changes Receiver
    private val providersChangedReceiver = ProvidersChangedReceiver()
    /**
     * The answer to the Bluetooth enable request comes back under this code. Declining closes the
     * sidebar, and accepting refreshes a Bluetooth connection panel.
     */
    private val bluetoothRequestCode = 1498
    private val settingsRequestCode = 640
    val attributesRequestCode = 1
    /**
     * Compared in both onRequestPermissionsResult and onActivityResult. A cancelled result under
     * this code finishes the activity.
     */
    private val PERMISSIONS_REQUEST_CODE = 5000
    /**
     * The import codes are used only for the document picker on API 30 and above. Older devices
     * use an in-app file dialog that returns no activity result.
     */
    private val importProjectRequestCode = 2601
    private val importTemplateRequestCode = 2602

    //** Name of the project to open after the state is restored
    var projectName = ""
        /**
         * Filled from the saved bundle in onRestoreInstanceState. initializeMapState opens it only
         * when no project is current, no import is queued and the name is not blank.
         */
        private set

    /**
     * Public setter for restoreReady. Inside this class it is called only once the startup
     * callback has finished.
     */
    fun setRestoreReady(ready: Boolean) {
        restoreReady = ready
    }

    //** Starts the services and opens a project once the app can run
    private fun initializeMapState() {
        // Runs whenever initializeMapState is called: from onMapReady when permissions are already
        // granted, or from onRequestPermissionsResult once nothing was denied.
        DataInitializer.initialize()

        ResourceInitializer.initialize()

        // Each PROVIDERS_CHANGED broadcast makes ProvidersChangedReceiver refresh the map
        // controller's settings. onStart registers the same receiver as well.
        registerReceiver(
            providersChangedReceiver,
            IntentFilter("android.location.PROVIDERS_CHANGED")
        )

        // GnssEvents is also started in onStart and stopped in onStop.
        GnssEvents.getInstance().start()
        AppState.attach(this)

        // Nothing below runs until FileAccess reports that storage can be reached. The block may
        // therefore finish after onMapReady has returned.
        FileAccess.runWhenAccessible(this) {
            // The current project is closed and dropped only when no GNSS connection, track
            // recording or feature recording is active. Otherwise it stays open, and the final
            // else branch just refreshes the screen for it.
            if (!GnssConnectionService.isConnected() &&
                !TrackRecorderService.isRecording() &&
                !TrackFeatureService.isRecording()
            ) {
                Project.current?.close()
                Project.current = null
            }
            // Project selection follows this priority: a non-empty import queue is loaded first,
            // then the restored projectName, then a picker if any projects exist, and the default
            // project only when the list is empty.
            if (ImportQueue.items().size > 0) {
                // ProjectLoader calls back into updateProjectState once it has run, so the toolbar
                // and map follow the loaded project.
                ProjectLoader(this) { updateProjectState() }.execute()
            } else if (Project.current == null) {
                if (!projectName.isBlank()) {
                    Project.open(projectName)
                } else if (Project.list().size > 0) {
                    // showDialogSafely is used here because this callback may run after state has
                    // been saved, when a plain show would throw.
                    this.showDialogSafely(supportFragmentManager, ProjectPickerDialog(), "")
                } else {
                    Project.openDefault()
                }
            } else {
                updateProjectState()
            }

            // Map and drawing mode entries are only offered when drawing is enabled
            if (AppConfig.isDrawingEnabled()) {
                // The nav view is reached through the map controller's activity reference. When
                // AppState.mapController is null, the safe calls leave the menu items unchanged.
                val _nav = AppState.mapController?.activityReference?.get()
                    ?.findViewCached(R.id.nav_view) as NavigationView?
                _nav?.menu?.findItem(R.id.nav_map_mode)?.isVisible = true
                val _nav1 = AppState.mapController?.activityReference?.get()
                    ?.findViewCached(R.id.nav_view) as NavigationView?
                _nav1?.menu?.findItem(R.id.nav_drawing_mode)?.isVisible = true
            } else {
                val _nav = AppState.mapController?.activityReference?.get()
                    ?.findViewCached(R.id.nav_view) as NavigationView?
                _nav?.menu?.findItem(R.id.nav_map_mode)?.isVisible = false
                val _nav1 = AppState.mapController?.activityReference?.get()
                    ?.findViewCached(R.id.nav_view) as NavigationView?
                _nav1?.menu?.findItem(R.id.nav_drawing_mode)?.isVisible = false
                // With drawing disabled, the map is also forced back into MAP mode, so a hidden
                // drawing mode cannot stay active.
                AppState.mapController?.setMapMode(ConnectionType.MAP)
            }

            // Results parked while restoreReady was false are replayed here. onPostResume skips
            // them until this block has set restoreReady.
            if (pendingAttributesRestore) {
                fileAttributeManager.processAttributesResult(supportFragmentManager)
                pendingAttributesRestore = false
            }

            if (pendingCompassRestore) {
                fileAttributeManager.processLayersResult()
                pendingCompassRestore = false
            }

            if (pendingTrackRestore) {
                fileAttributeManager.processMeasureResult()
                pendingTrackRestore = false
            }

            setRestoreReady(true)
        }
    }

    /**
     * Called through Project.setOnProjectChanged and after ProjectLoader. It uses an empty string
     * when no project is open, so the toolbar subtitle and the stored "Project" preference both
     * become empty.
     */
    private fun updateProjectState() {
        val _project_Name = Project.current?.name ?: ""
        (findViewCached(R.id.app_toolbar) as Toolbar).subtitle = _project_Name

        AppState.preferences.edit().putString("Project", _project_Name).apply()

        // This refers to the ProjectSession object, not the controller instance created in
        // onCreate. The current project name is removed from its changed set, which is then saved
        // and marked unchanged.
        val _hash_map = ProjectSession
        _hash_map.changedProjects().remove(_project_Name)
        _hash_map.save()
        _hash_map.setChanged(false)
        // The symbol cache is cleared before the map reloads, so the new project's layers do not
        // reuse symbols from the previous project.
        SymbolCache.clear()

        // The map controller exists only after onMapReady. Before that, the reload is deferred
        // through pendingFeatureRestore.
        if (AppState.mapController != null) {
            AppState.mapController!!.clear()
            AppState.mapController!!.refreshSettings()
            AppState.mapController!!.loadLayers()
            AppState.mapController!!.reloadFeatures()
        } else {
            pendingFeatureRestore = true
        }
    }

    /**
     * Opens the feature recorder; when no feature layer exists the user
     * is asked first and a layer dialog is shown as well.
     */
    private fun startFeatureRecording() {
        // Shared by both branches below, so the recorder always opens together with a camera move
        // to the current location.
        val _show_recorder_fragment = {
            showFragment(FeatureRecorderFragment())
            AppState.mapController?.centerOnLocation()
        }

        // With zero feature layers, the user is asked first. On yes, showFragment has already set
        // currentFragment to the new recorder, so LayerCreateDialog receives that recorder as its
        // fragment.
        if (FeatureLayer.count() == 0) {
            val _alert = AlertDialog.Builder(this)
            _alert.setIcon(R.drawable.ic_warning_black_36dp)
            _alert.setTitle(getString(R.string.record_feature))
            _alert.setMessage(getString(R.string.feature_layer_not_found))
            _alert.setPositiveButton(getString(R.string.yes)) { di, i ->
                _show_recorder_fragment()
                LayerCreateDialog.newInstance(false, currentFragment?.get())
                    .show(supportFragmentManager, "")
            }
            // Choosing no only dismisses the alert, and no recorder is opened.
            _alert.setNegativeButton(getString(R.string.no), null)
            _alert.show()
        } else {
            _show_recorder_fragment()
        }
    }

    /**
     * Opens the track recorder panel, replacing any current sidebar fragment, and centres the map
     * on the current location.
     */
    private fun startTrackRecording() {
        showFragment(TrackRecorderFragment())
        AppState.mapController?.centerOnLocation()
    }

    /**
     * Asks for a template name, writes the current project's template into the Shared folder of
     * the app directory, and sends it through the share sheet.
     */
    private fun shareTemplate() {
        val _input_dialog = InputDialog.newInstance(
            getString(R.string.share_template),
            "",
            getString(R.string.template_name),
            getString(R.string.share),
            getString(R.string.cancel),
            true,
            true,
            ""
        )

        // A blank name shows a toast and returns false. The confirm callback returns true only
        // after the share intent has been started.
        _input_dialog.setOnConfirm { text ->
            if (text.isBlank()) {
                Toast.makeText(this, R.string.empty_template_name, Toast.LENGTH_SHORT).show()
                return@setOnConfirm false
            }
            // mkdir creates only the last directory level, so AppStorage.appDirectory must already
            // exist.
            val shared = File(AppStorage.appDirectory, "Shared/")
            if (!shared.exists()) {
                shared.mkdir()
            }

            // A file with the same name is deleted first. For example, entering "roads" replaces
            // Shared/roads plus the template extension.
            val oldFile = File(AppStorage.appDirectory, "Shared/" + text + "." + AppStorage.templateExtension)
            if (oldFile.exists()) {
                oldFile.delete()
            }

            val _template_file = TemplateWriter("Shared/" + text + "." + AppStorage.templateExtension)
            // Needs an open project: Project.current!! throws when none is open.
            _template_file.write(Project.current!!.name)

            // The authority is the package name plus ".provider". A FileProvider needs this to
            // match the provider declared in the manifest before it can build the content URI.
            val _uri = FileProvider.getUriForFile(
                this@MapsActivity,
                this@MapsActivity.applicationContext.packageName + ".provider",
                File(AppStorage.appDirectory, "Shared/" + text + "." + AppStorage.templateExtension),
            )

            val _intent = Intent()
            _intent.action = Intent.ACTION_SEND
            _intent.type = "*/*"
            _intent.putExtra(Intent.EXTRA_STREAM, _uri)
            startActivity(_intent)
            return@setOnConfirm true
        }
        _input_dialog.show(supportFragmentManager, "")
    }

    /**
     * Each list index maps to one share format. The format dialogs receive true for _should_zip
     * here, while showExportDialog passes false.
     */
    private fun showShareDialog() {
        val _share = arrayOf<CharSequence>(
            getString(R.string.share_project),
            getString(R.string.share_kmz),
            getString(R.string.share_shapefiles),
            getString(R.string.share_geojson),
            getString(R.string.share_csv),
            getString(R.string.share_spreadsheet),
            getString(R.string.share_geopackage),
        )
        val _dialog = androidx.appcompat.app.AlertDialog.Builder(this).apply {
            setItems(_share) { dialog, which ->
                when (which) {
                    // Project
                    0 -> {
                        try {
                            // The archive is built first. The shared URI then points at
                            // exportDirectory/<project name>.<projectArchiveExtension>.
                            ProjectArchiver.archive()
                            val _intent = Intent()
                            _intent.action = Intent.ACTION_SEND
                            _intent.type = "application/zip"
                            _intent.putExtra(
                                Intent.EXTRA_TEXT,
                                "Exported From SW Maps"
                            )
                            val _uri = FileProvider.getUriForFile(
                                this@MapsActivity,
                                this@MapsActivity.applicationContext.packageName + ".provider",
                                File(
                                    AppStorage.exportDirectory,
                                    Project.current!!.name + "." + AppStorage.projectArchiveExtension,
                                ),
                            )
                            _intent.putExtra(
                                Intent.EXTRA_STREAM,
                                _uri
                            )
                            startActivity(_intent)
                        } catch (_e: IOException) {
                            _e.printStackTrace()
                            Toast.makeText(
                                this@MapsActivity,
                                getString(R.string.unable_to_share_project),
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    }
                    // KMZ
                    1 -> showKmzOptions(true)
                    // SHPZ
                    2 -> showShapefileOptions(true)
                    // GEOJSON
                    3 -> showGeoJsonOptions(true)
                    // CSV
                    4 -> showCsvOptions(true)
                    // EXCEL
                    5 -> showSpreadsheetOptions(true)
                    // GEOPKG
                    6 -> showGeoPackageOptions(true)
                }
            }
        }
        val _share_dialog = _dialog.create()
        _share_dialog.show()
    }

    /**
     * Shows a toast instead of capturing a photo when no project is open.
     */
    private fun takePhoto() {
        if (Project.current == null) {
            Toast.makeText(this, "Project not loaded", Toast.LENGTH_SHORT).show()
        } else {
            fileAttributeManager.capturePhoto()
        }
    }

    //** Show Fragments
    fun showFragment(fr: SidebarFragment) {
        // Opens the default project first when none is current, so every sidebar fragment starts
        // with a project available.
        if (Project.current == null) Project.openDefault()
        val xy = IntArray(2)
        findViewCached(R.id.Sidebar)!!.getLocationOnScreen(xy)

        // The previous fragment is removed first, so the sidebar holds at most one fragment.
        if (currentFragment?.get() != null) clearCurrentFragment()

        val params: RelativeLayout.LayoutParams =
            findViewCached(R.id.Sidebar)!!.layoutParams as RelativeLayout.LayoutParams
        // The width is reset to 320 dp on every open, so a panel widened by toggleSidebarWidth or
        // expandSidebar starts narrow again.
        params.width = DensityUtils.dpToPx(320f)
        findViewCached(R.id.Sidebar)!!.layoutParams = params
        // Any open drawing menu is closed before the sidebar covers part of the map.
        AppState.drawingController?.closeMenu()
        val fm = supportFragmentManager
        // commit throws IllegalStateException once state has been saved. The catch repeats the
        // same transaction with commitAllowingStateLoss, so the panel still appears.
        try {
            fm.beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_right,
                )
                .replace(R.id.Sidebar, fr)
                .commit()
        } catch (e: Exception) {
            e.printStackTrace()
            fm.beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_right,
                )
                .replace(R.id.Sidebar, fr)
                .commitAllowingStateLoss()
        }
        // A weak reference, so this activity does not keep a removed fragment alive.
        currentFragment = WeakReference(fr)
    }

    //** For Bluetooth Requests
    fun requestBluetoothEnable() {
        // On Android 12 (API S) and above, the enable request needs the BLUETOOTH_CONNECT
        // permission. Without it, a toast is shown and no request is sent. The answer returns to
        // onActivityResult under bluetoothRequestCode.
        val _enable_bt = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            ) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            Toast.makeText(this, "Bluetooth permission not available!", Toast.LENGTH_SHORT).show()
            return
        }
        startActivityForResult(_enable_bt, bluetoothRequestCode)
    }

    /**
     * Toggles between full width and 320 dp, and always forces the height to MATCH_PARENT. For
     * example, MATCH_PARENT becomes dpToPx(320), and any other width becomes MATCH_PARENT.
     */
    override fun toggleSidebarWidth() {
        val params: RelativeLayout.LayoutParams =
            findViewCached(R.id.Sidebar)!!.layoutParams as RelativeLayout.LayoutParams
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT
        if (params.width == RelativeLayout.LayoutParams.MATCH_PARENT) {
            params.width = DensityUtils.dpToPx(320f)
            findViewCached(R.id.Sidebar)!!.layoutParams = params
        } else {
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT
            findViewCached(R.id.Sidebar)!!.layoutParams = params
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        // A cancel under the permissions code finishes the activity. Every other code is
        // dispatched in the when block below.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_CANCELED) this.finish()
        } else {
            when (requestCode) {
                bluetoothRequestCode ->
                    if (resultCode != Activity.RESULT_OK) {
                        // A declined Bluetooth request closes the sidebar. An accepted one
                        // refreshes the device list only when the open panel is a
                        // GnssConnectionFragment in Bluetooth mode.
                        closeSidebar()
                    } else {
                        if (currentFragment?.get() is GnssConnectionFragment) {
                            if ((currentFragment?.get() as GnssConnectionFragment).isBluetooth()) {
                                (currentFragment?.get() as GnssConnectionFragment).refreshDevices()
                            }
                        }
                    }

                attributesRequestCode ->
                    if (resultCode != Activity.RESULT_OK) {
                        // The bare return here, like the early returns in the import branches,
                        // also skips the super.onActivityResult call at the end.
                        return
                    } else {
                        // While resumed, the result is handled now. Otherwise it waits in
                        // pendingAttributesRestore until initializeMapState or onPostResume.
                        if (resumed) {
                            fileAttributeManager.processAttributesResult(supportFragmentManager)
                        } else {
                            pendingAttributesRestore = true
                        }
                    }

                layersRequestCode ->
                    if (resultCode != Activity.RESULT_OK) {
                        return
                    } else {
                        if (resumed) {
                            fileAttributeManager.processLayersResult()
                        } else {
                            pendingCompassRestore = true
                        }
                    }

                measureRequestCode ->
                    if (resultCode != Activity.RESULT_OK) {
                        return
                    } else {
                        if (resumed) {
                            fileAttributeManager.processMeasureResult()
                        } else {
                            pendingTrackRestore = true
                        }
                    }

                // The settings result is handled whatever the resultCode. Each flag on
                // SettingsActivity is read and then reset, so the same change is not applied
                // twice.
                settingsRequestCode -> {
                    AppState.mapController?.refreshSettings()
                    if (SettingsActivity.featureLayersChanged) {
                        val _shown_features = FeatureLayer.all()
                        for (_feature in _shown_features) {
                            // Every feature layer is re-rendered by id, not only the ones
                            // currently visible.
                            AppState.mapController?.featureRenderer?.refreshLayer(_feature.id)
                        }
                        SettingsActivity.featureLayersChanged = false
                    }

                    if (SettingsActivity.displaySettingsChanged) {
                        AppState.mapController?.reloadFeatures()
                        AppState.mapController?.labelRenderer?.refresh()
                        SettingsActivity.displaySettingsChanged = false
                    }

                    if (SettingsActivity.trackSettingsChanged) {
                        // Calls updateTrack once for each entry returned by LineStyleType.all().
                        for (_layer_id in LineStyleType.all()) {
                            AppState.mapController?.trackRenderer?.updateTrack(_layer_id)
                        }
                        SettingsActivity.trackSettingsChanged = false
                    }

                    // Map and drawing mode entries are only offered when drawing is enabled
                    if (AppConfig.isDrawingEnabled()) {
                        // Repeats the menu visibility rule from initializeMapState, because the
                        // settings screen may have turned drawing on or off.
                        AppState.mapController?.activityReference?.get()?.findViewCached(R.id.nav_view)?.let {
                        (
                            it as NavigationView
                        ).menu?.findItem(R.id.nav_map_mode)
                            ?.isVisible = true
                        }
                        AppState.mapController?.activityReference?.get()?.findViewCached(R.id.nav_view)?.let {
                        (
                            it as NavigationView
                        ).menu?.findItem(R.id.nav_drawing_mode)
                            ?.isVisible = true
                        }
                    } else {
                        AppState.mapController?.activityReference?.get()?.findViewCached(R.id.nav_view)?.let {
                        (
                            it as NavigationView
                        ).menu?.findItem(R.id.nav_map_mode)
                            ?.isVisible = false
                        }
                        AppState.mapController?.activityReference?.get()?.findViewCached(R.id.nav_view)?.let {
                        (
                            it as NavigationView
                        ).menu?.findItem(R.id.nav_drawing_mode)
                            ?.isVisible = false
                        }
                        AppState.mapController?.setMapMode(ConnectionType.MAP)
                    }
                }

                importTemplateRequestCode -> {
                    // The document selected by the user won't be returned in the intent.
                    // Instead, a URI to that document will be contained in the return intent
                    // provided to this method as a parameter.
                    val _uri: Uri
                    // Returns when the intent, or its data URI, is missing, which happens for
                    // example when the picker is backed out of.
                    if (data != null) {
                        _uri = data.data ?: return
                    } else {
                        return
                    }

                    // fromSingleUri can return null, which ends the handling. The name is then
                    // checked by its literal suffix, so "roads.swmt" is accepted and "roads.zip"
                    // gets the invalid toast.
                    val _file = DocumentFile.fromSingleUri(this, _uri) ?: return
                    // The accepted file is copied into the import directory, and the template is
                    // imported from that copy's file URI.
                    if (_file.name!!.endsWith(".swmt") || _file.name!!.endsWith(".swmr")) {
                        // copy file to a real path
                        val _real_file = FileAccess.copyToDirectory(_file, AppStorage.importDirectory) ?: return
                        val _new_uri = Uri.fromFile(_real_file)

                        ProjectImporter.importTemplate(this, _new_uri)
                        // deleteOnExit only schedules deletion for when the JVM exits, so the copy
                        // stays in the import directory while the app runs.
                        _real_file.deleteOnExit()
                        Toast.makeText(this, R.string.template_installed, Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "Invalid Template File", Toast.LENGTH_SHORT).show()
                        return
                    }
                }

                importProjectRequestCode -> {
                    // The document selected by the user won't be returned in the intent.
                    // Instead, a URI to that document will be contained in the return intent
                    // provided to this method as a parameter.
                    val _uri: Uri
                    if (data != null) {
                        _uri = data.data ?: return
                    } else {
                        return
                    }

                    val _file = DocumentFile.fromSingleUri(this, _uri) ?: return
                    // The literal suffixes act as a gate. The copied file's name is then matched
                    // against the AppStorage extension constants, and a name that matches none of
                    // them imports nothing.
                    if (_file.name!!.endsWith(".swm2") ||
                        _file.name!!.endsWith(".swmz") ||
                        _file.name!!.endsWith(".swmaps")
                    ) {
                        // copy file to a real path
                        val _real_file = FileAccess.copyToDirectory(_file, AppStorage.importDirectory) ?: return
                        when {
                            _real_file.name.endsWith("." + AppStorage.projectArchiveExtension) ->
                                ProjectImporter.importArchive(this, Uri.fromFile(_real_file))
                            _real_file.name.endsWith("." + AppStorage.projectFileExtension) ->
                                ProjectImporter.importProject(this, Uri.fromFile(_real_file))
                            _real_file.name.endsWith("." + AppStorage.legacyProjectFileExtension) ->
                                ProjectImporter.importProject(this, Uri.fromFile(_real_file))
                        }
                        _real_file.deleteOnExit()
                    } else {
                        Toast.makeText(this, "Invalid Project File", Toast.LENGTH_SHORT).show()
                        return
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * While currentFragment is non-null, back closes the sidebar. Otherwise two presses within
     * 2000 ms save the map state and exit. For example, presses at 0 s and 1.5 s exit, but a press
     * at 2.5 s only shows the toast again.
     */
    override fun onBackPressed() {
        if (currentFragment != null) {
            closeSidebar()
        } else {
            if (backPressedOnce) {
                AppState.mapController?.saveState()
                super.onBackPressed()
                return
            }
            backPressedOnce = true
            Toast.makeText(
                this, getString(R.string.press_again_to_exit),
                Toast.LENGTH_SHORT,
            ).show()
            Handler().postDelayed({ backPressedOnce = false }, 2000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ProjectSession is created before the permission check and setContentView, so it
        // exists before any later step runs.
        controller = ProjectSession(this)

        if (intent.getBooleanExtra("crash", false)) {
            Toast.makeText(this, "App restarted after crash", Toast.LENGTH_LONG).show()
        }

        // The returned value is ignored here. onMapReady calls checkPermissions again and starts
        // initialisation only when it returns true.
        PrefsUtil.checkPermissions(this)

        // The layout must be set before any findViewCached call, or every lookup would return null
        // and none would be cached.
        setContentView(R.layout.activity_maps)

        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this)

        // Set toolbars and action bars
        (findViewCached(R.id.app_toolbar) as Toolbar).setNavigationIcon(R.mipmap.ic_launcher)
        (findViewCached(R.id.app_toolbar) as Toolbar).title = getString(R.string.app_name)
        (findViewCached(R.id.app_toolbar) as Toolbar).setTitleTextColor(
            ContextCompat.getColor(
                this,
                android.R.color.white,
            ),
        )
        (findViewCached(R.id.app_toolbar) as Toolbar).setSubtitleTextColor(
            ContextCompat.getColor(
                this,
                android.R.color.white,
            ),
        )
        (findViewCached(R.id.app_toolbar) as Toolbar).overflowIcon = ContextCompat.getDrawable(
            this,
            R.drawable.ic_menu_overflow,
        )

        (findViewCached(R.id.app_toolbar) as Toolbar).setNavigationOnClickListener {
            (findViewCached(R.id.drawer_layout) as DrawerLayout).openDrawer(findViewCached(R.id.left_drawer) as FrameLayout)
        }

        (findViewCached(R.id.nav_view) as NavigationView).setNavigationItemSelectedListener(this)

        // The toolbar is styled before it becomes the action bar. The navigation click listener
        // set above opens the left drawer.
        setSupportActionBar(findViewCached(R.id.app_toolbar) as Toolbar)

        (findViewCached(R.id.btnSearch) as ImageButton).setOnClickListener { onSearchRequested() }

        (findViewCached(R.id.btnMyLocation) as ImageButton).setOnClickListener {
            AppState.mapController?.centerOnLocation()
        }

        (findViewCached(R.id.btnZoomExtent) as ImageButton).setOnClickListener {
            AppState.mapController?.zoomToExtent()
        }

        (findViewCached(R.id.btnZoomIn) as ImageButton).setOnClickListener {
            AppState.mapController?.zoomIn()
        }

        (findViewCached(R.id.btnZoomOut) as ImageButton).setOnClickListener {
            AppState.mapController?.zoomOut()
        }

        // The same listener is installed again in onPostResume, so project changes keep reaching
        // updateProjectState.
        Project.setOnProjectChanged { updateProjectState() }

        // Menu toggles need no handling
        (findViewCached(R.id.draw_menu) as FloatingActionMenu)
            .setOnMenuToggleListener { opened ->
            }

        // The menu and the six buttons are passed to DrawingController in this exact order. The
        // local names are passed as they stand.
        val menu = findViewCached(R.id.draw_menu) as FloatingActionMenu
        val tracks = findViewCached(R.id.draw_menu_add) as FloatingActionButton
        val polygon = findViewCached(R.id.draw_menu_layer) as FloatingActionButton
        val line = findViewCached(R.id.draw_menu_item) as FloatingActionButton
        val point = findViewCached(R.id.draw_menu_delete) as FloatingActionButton
        val draw_point = findViewCached(R.id.draw_menu_snap) as FloatingActionButton
        val draw_line = findViewCached(R.id.draw_menu_rec_gps) as FloatingActionButton

        AppState.drawingController = DrawingController(this, menu, tracks, polygon, line, point, draw_point, draw_line)

        val zoom_in = findViewCached(R.id.btnMeasureLength) as ImageButton
        val zoom_out = findViewCached(R.id.btnMeasureArea) as ImageButton
        val zoom = findViewCached(R.id.lblMeasure) as TextView

        // Receives the two measure buttons and the label that shows the measured value.
        AppState.measureController = MeasureController(zoom_in, zoom_out, zoom)

        // Make the links in the OSM attribution clickable
        (findViewCached(R.id.lblOsmAttribution) as TextView).movementMethod =
            LinkMovementMethod.getInstance()

        // The launch intent goes through the same handler as later intents, so its extras and data
        // are treated the same way.
        onNewIntent(getIntent())
    }

    override fun onMapReady(map: GoogleMap) {
        // Tile requests are sent with a desktop browser user agent
        try {
            System.setProperty(
                "http.agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:109.0) Gecko/20100101 Firefox/109.0",
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // From here on, googleMap is non-null, which the !! in the constructor below relies on.
        googleMap = map

        // The map controller is built from the map and the overlay views. Most map actions in this
        // class go through AppState.mapController, so they do nothing or throw until this line has
        // run.
        AppState.mapController =
            MapActivityRef(
                this,
                googleMap!!,
                findViewCached(R.id.mapControl) as FrameLayout,
                findViewCached(R.id.viewControl) as ViewControl,
                findViewCached(R.id.scaleView) as MapScaleView,
                findViewCached(R.id.lblOsmAttribution) as TextView,
            )

        // If permissions are still missing, initialisation waits for onRequestPermissionsResult.
        if (PrefsUtil.checkPermissions(this)) initializeMapState()

        // A project change that arrived before the map was ready set this flag. Layers and
        // features are loaded now that the controller exists.
        if (pendingFeatureRestore) {
            AppState.mapController?.loadLayers()
            AppState.mapController?.reloadFeatures()
        }

        AppState.mapController!!.refreshSettings()
    }

    /**
     * Counts denied permissions and shows a non-cancelable retry-or-exit dialog for each one, so
     * two denials stack two dialogs. Startup runs only when nothing was denied and the array is
     * not empty; the platform returns empty arrays when the request was interrupted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            var _denied = 0
            for (i in permissions.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    _denied++
                    val _dialog = MessageDialog.newInstance(
                        getString(R.string.app_name),
                        getString(R.string.permission_error_message),
                        getString(R.string.retry),
                        getString(R.string.exit),
                    )
                    _dialog.isCancelable = false
                    _dialog.setOnPositive {
                        // Retry asks for the permissions again. The answer comes back to this
                        // method.
                        PrefsUtil.checkPermissions(this)
                        true
                    }
                    _dialog.setOnNegative {
                        finish()
                        true
                    }
                    _dialog.show(supportFragmentManager, "")
                }
            }
            if (_denied == 0 && permissions.isNotEmpty()) {
                initializeMapState()
            }
        }
    }

    //** Methods for the Navigation Bar
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        (findViewCached(R.id.drawer_layout) as DrawerLayout).closeDrawers()
        // Every item first closes the drawer. The method always returns false, so the mode items
        // mark themselves as checked explicitly.
        when (item.itemId) {
            R.id.nav_project_attributes -> {
                // Most panels open only when they are not already showing, which avoids replacing
                // a fragment with a fresh copy of the same type. The compass is always recreated.
                if (currentFragment?.get() !is ProjectAttributesFragment) {
                    showFragment(ProjectAttributesFragment())
                }
            }

            R.id.nav_compass -> {
                showFragment(CompassFragment())
            }

            R.id.nav_gps_skyplot -> {
                if (currentFragment?.get() !is SkyplotFragment) {
                    showFragment(SkyplotFragment())
                }
            }

            R.id.nav_gps_status -> {
                if (currentFragment?.get() !is GpsStatusFragment) {
                    showFragment(GpsStatusFragment())
                }
            }

            R.id.nav_gps_ntrip -> {
                if (currentFragment?.get() !is NtripFragment) {
                    // The NTRIP panel opens only when the connected receiver reports NTRIP
                    // support. With no session, the comparison with true fails.
                    if (GnssConnectionService.session?.receiver?.supportsNtrip == true) {
                        showFragment(NtripFragment())
                    }
                }
            }

            R.id.nav_gps_ssage -> {
                if (currentFragment?.get() !is SsageFragment) {
                    // The SSAGE panel needs the receiver's driverName to equal this exact string.
                    if (GnssConnectionService.session?.receiver?.driverName == "SSAGE") {
                        showFragment(SsageFragment())
                    }
                }
            }

            // If the open connection panel is already in USB mode, selecting the item again does
            // nothing. Opening USB while a Bluetooth device is connected is refused with a toast.
            R.id.nav_usb_ext_gps -> {
                if (currentFragment?.get() is GnssConnectionFragment) {
                    if (!(currentFragment?.get() as GnssConnectionFragment).isBluetooth()) {
                        return false
                    }
                }

                if (GnssConnectionService.session?.device is BluetoothGnssDevice && GnssConnectionService.isConnected()
                ) {
                    Toast.makeText(
                        this,
                        getString(R.string.bluetooth_gps_is_connected),
                        Toast.LENGTH_SHORT,
                    ).show()
                } else {
                    showFragment(GnssConnectionFragment.newInstance(false))
                }
            }

            R.id.nav_bt_ext_gps -> {
                // Without a Bluetooth adapter there is nothing to connect through. The same
                // single-instance and connected-device checks as for USB follow, with the roles
                // reversed.
                if (BluetoothAdapter.getDefaultAdapter() == null) {
                    Toast.makeText(this, getString(R.string.no_bt_adapter), Toast.LENGTH_SHORT)
                        .show()
                    return false
                }
                if (currentFragment?.get() is GnssConnectionFragment) {
                    if ((currentFragment?.get() as GnssConnectionFragment).isBluetooth()) {
                        return false
                    }
                }
                if (GnssConnectionService.session?.device is UsbGnssDevice && GnssConnectionService.isConnected()
                ) {
                    Toast.makeText(
                        this,
                        getString(R.string.usb_gps_is_connected),
                        Toast.LENGTH_SHORT,
                    ).show()
                } else {
                    showFragment(GnssConnectionFragment.newInstance(true))
                }
            }

            R.id.nav_search -> onSearchRequested()

            R.id.nav_layers -> {
                if (currentFragment?.get() !is LayersFragment) {
                    showFragment(LayersFragment())
                }
            }

            R.id.nav_project -> {
                if (currentFragment?.get() !is ProjectFragment) {
                    showFragment(ProjectFragment())
                }
            }

            R.id.nav_record_feature -> {
                startFeatureRecording()
            }

            R.id.nav_zoom_extent -> AppState.mapController?.zoomToExtent()

            R.id.nav_about -> {
                AboutDialog().show(supportFragmentManager, null)
            }

            R.id.nav_map_mode -> {
                item.isChecked = true
                val _nav = findViewCached(R.id.nav_view) as NavigationView
                _nav.setCheckedItem(R.id.nav_map_mode)
                AppState.mapController?.setMapMode(ConnectionType.MAP)
            }

            R.id.nav_settings -> {
                // The map state is saved before the settings screen opens. The !! needs onMapReady
                // to have run already.
                AppState.mapController!!.saveState()
                val _settings_intent = Intent(
                    this@MapsActivity,
                    SettingsActivity::class.java,
                )
                startActivityForResult(_settings_intent, settingsRequestCode)
            }

            R.id.nav_drawing_mode -> {
                item.isChecked = true
                val _nav = findViewCached(R.id.nav_view) as NavigationView
                _nav.setCheckedItem(R.id.nav_drawing_mode)
                AppState.mapController?.setMapMode(ConnectionType.DRAWING)
            }

            R.id.nav_upload -> {
                UploadDialog().show(supportFragmentManager, null)
            }

            R.id.nav_record_photo -> {
                takePhoto()
            }

            R.id.nav_import_project -> importProject()

            R.id.nav_export -> showExportDialog()

            R.id.nav_share -> showShareDialog()

            R.id.nav_import_template -> importTemplate()

            R.id.nav_export_template -> showExportTemplateDialog()

            R.id.nav_share_template -> shareTemplate()

            R.id.nav_record_track -> {
                startTrackRecording()
            }
        }
        return false
    }

    //*-----------------------------------------------
    //* IMPORTING PROJECT
    //*-----------------------------------------------
    fun importProject() {
        // On API 30 and above, the system document picker returns a URI to onActivityResult. Older
        // versions use an in-app FilePickerDialog rooted at external storage, filtered to the
        // three project extensions.
        if (Build.VERSION.SDK_INT >= 30) {
            val _intent = Intent()
            _intent.addCategory(Intent.CATEGORY_OPENABLE)
            _intent.type = "*/*"
            _intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            _intent.action = Intent.ACTION_OPEN_DOCUMENT
            startActivityForResult(
                Intent.createChooser(
                    _intent,
                    "Select a project file",
                ),
                importProjectRequestCode,
            )
        } else {
            val _properties = DialogProperties()
            _properties.selection_mode = DialogConfigs.SINGLE_MODE
            _properties.selection_type = DialogConfigs.FILE_SELECT
            _properties.root = Environment.getExternalStorageDirectory()
            _properties.error_dir = Environment.getExternalStorageDirectory()
            _properties.offset = Environment.getExternalStorageDirectory()
            _properties.extensions = arrayOf(
                AppStorage.projectArchiveExtension,
                AppStorage.legacyProjectFileExtension,
                AppStorage.projectFileExtension,
            )

            val _dialog = FilePickerDialog(this, _properties)
            _dialog.setTitle(R.string.select_a_file)

            // The window attributes are copied and widened to full screen, but they are only
            // applied after show(). This order is needed because the dialog's window attributes
            // apply once it is showing.
            val _p = android.view.WindowManager.LayoutParams()
            _p.copyFrom(_dialog.window?.attributes)
            _p.width = android.view.WindowManager.LayoutParams.MATCH_PARENT
            _p.height = android.view.WindowManager.LayoutParams.MATCH_PARENT

            // Only the first selected path is used. Its extension chooses between archive and
            // project import, and a path matching none of them is ignored.
            _dialog.setDialogSelectionListener { _files ->
                if (_files.isNotEmpty()) {
                    when {
                        _files[0]!!.endsWith("." + AppStorage.projectArchiveExtension) ->
                            ProjectImporter.importArchive(this, Uri.fromFile(File(_files[0]!!)))
                        _files[0]!!.endsWith("." + AppStorage.projectFileExtension) ->
                            ProjectImporter.importProject(this, Uri.fromFile(File(_files[0]!!)))
                        _files[0]!!.endsWith("." + AppStorage.legacyProjectFileExtension) ->
                            ProjectImporter.importProject(this, Uri.fromFile(File(_files[0]!!)))
                    }
                }
            }
            _dialog.show()
            _dialog.window?.attributes = _p
        }
    }
    //*-----------------------------------------------

    //*-----------------------------------------------
    //* IMPORTING TEMPLATE
    //*-----------------------------------------------
    fun importTemplate() {
        // Same picker split as importProject. The request code and the extension list differ: the
        // template extension and the legacy template extension.
        if (Build.VERSION.SDK_INT >= 30) {
            val _intent = Intent()
            _intent.addCategory(Intent.CATEGORY_OPENABLE)
            _intent.type = "*/*"
            _intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            _intent.action = Intent.ACTION_OPEN_DOCUMENT
            startActivityForResult(
                Intent.createChooser(
                    _intent,
                    "Select a template file",
                ),
                importTemplateRequestCode,
            )
        } else {
            val _properties = DialogProperties()
            _properties.selection_mode = DialogConfigs.SINGLE_MODE
            _properties.selection_type = DialogConfigs.FILE_SELECT
            _properties.root = Environment.getExternalStorageDirectory()
            _properties.error_dir = Environment.getExternalStorageDirectory()
            _properties.offset = Environment.getExternalStorageDirectory()
            _properties.extensions = arrayOf(AppStorage.templateExtension, AppStorage.legacyTemplateExtension)

            val _dialog = FilePickerDialog(this, _properties)
            _dialog.setTitle(getString(R.string.select_a_file))

            val _p = android.view.WindowManager.LayoutParams()
            _p.copyFrom(_dialog.window?.attributes)
            _p.width = android.view.WindowManager.LayoutParams.MATCH_PARENT
            _p.height = android.view.WindowManager.LayoutParams.MATCH_PARENT

            _dialog.setDialogSelectionListener { _files ->
                if (_files.isNotEmpty()) {
                    // The path is checked again against the two template extensions before
                    // importing.
                    if (_files[0]!!.endsWith("." + AppStorage.legacyTemplateExtension) ||
                        _files[0]!!.endsWith("." + AppStorage.templateExtension)
                    ) {
                        ProjectImporter.importTemplate(this, Uri.fromFile(File(_files[0]!!)))
                    }
                }
            }

            _dialog.show()
            _dialog.window?.attributes = _p
        }
    }
    //*-----------------------------------------------

    override fun onNewIntent(_intent: Intent) {
        super.onNewIntent(_intent)
        //*----------------------------------
        //* Extras asking to open a recorder or the GPS connection on resume
        //*----------------------------------
        _intent.extras?.let {
            // Each flag is overwritten on every intent that has extras. An intent with extras but
            // without the key resets it to false. The key is removed so that the same intent, read
            // back later, does not request the panel again.
            trackRecorderRequested = it.containsKey("TrackRecorder")
            if (trackRecorderRequested) {
                _intent.removeExtra("TrackRecorder")
            }

            featureRecorderRequested = it.containsKey("FeatureRecorder")
            if (featureRecorderRequested) {
                _intent.removeExtra("FeatureRecorder")
            }

            externalGpsRequested = it.containsKey("ExternalGPS")
            if (externalGpsRequested) {
                _intent.removeExtra("ExternalGPS")
            }
        }
        Log.e("NEW INTENT", "")
        val _action = _intent.action
        // ACTION_VIEW data is imported by URI suffix: project file, then template, then legacy
        // template, then archive. Any other suffix is ignored.
        if (_intent.data != null) {
            val _uri = _intent.data
            if (Intent.ACTION_VIEW == _action) {
                if (_uri.toString().endsWith("." + AppStorage.projectFileExtension)) {
                    ProjectImporter.importProject(this, _uri!!)
                } else if (_uri.toString().endsWith("." + AppStorage.templateExtension)) {
                    ProjectImporter.importTemplate(this, _uri!!)
                } else if (_uri.toString().endsWith("." + AppStorage.legacyTemplateExtension)) {
                    ProjectImporter.importTemplate(this, _uri!!)
                } else if (_uri.toString().endsWith("." + AppStorage.projectArchiveExtension)) {
                    ProjectImporter.importArchive(this, _uri!!)
                }
            } else if (Intent.ACTION_SEARCH == _action) {
                // Search data is split on "||" into a kind and its arguments. For example,
                // "FEATURE||abc" gives ["FEATURE", "abc"], and the camera animates to
                // FeatureTrack.find("abc") if a camera update exists.
                val _dataString = _intent.dataString
                if (_dataString != null) {
                    val parts = _dataString.split("||")
                    // Fewer than two parts ends handling. The VL case reads indexes 2 and 3 as
                    // well, and a non-numeric feature id makes toInt throw NumberFormatException.
                    if (parts.size < 2) return
                    when (parts[0]) {
                        "VL" -> {
                            val _layer_id = parts[1]
                            val _vl_name = parts[2]
                            val _feature_id = parts[3].toInt()

                            // Rebuilds the tag, for example "VL||7||roads||12", and selects map
                            // objects whose tags start with it.
                            val _tag = "VL||$_layer_id||$_vl_name||$_feature_id"
                            val _original_markers = AppState.mapController!!.markers.filter {
                                it.tag.startsWith(_tag)
                            }.toList()
                            val _original_lines = AppState.mapController!!.lines.filter {
                                it.tag.startsWith(_tag)
                            }.toList()
                            val _original_polygons = AppState.mapController!!.polygons.filter {
                                it.tag.startsWith(_tag)
                            }.toList()

                            // Polygons win over lines, and lines win over markers. Only the first
                            // match's camera update is used, and a null update leaves the camera
                            // where it is.
                            if (_original_polygons.isNotEmpty()) {
                                val _bounds = _original_polygons[0].cameraUpdate
                                if (_bounds != null)
                                    AppState.mapController!!.map.animateCamera(_bounds)
                            } else if (_original_lines.isNotEmpty()) {
                                val _bounds = _original_lines[0].cameraUpdate
                                if (_bounds != null)
                                    AppState.mapController!!.map.animateCamera(_bounds)
                            } else if (_original_markers.isNotEmpty()) {
                                val _bounds = _original_markers[0].cameraUpdate
                                if (_bounds != null)
                                    AppState.mapController!!.map.animateCamera(_bounds)
                            }
                        }
                        "FEATURE" -> {
                            val _tag = FeatureTrack.find(parts[1])
                            val _bounds = _tag?.cameraUpdate
                            if (_bounds != null)
                                AppState.mapController!!.map.animateCamera(_bounds)
                        }
                        "TRACK" -> {
                            val _line_style = LineStyleType.find(parts[1])
                            val _bounds = _line_style?.cameraUpdate
                            if (_bounds != null)
                                AppState.mapController!!.map.animateCamera(_bounds)
                        }
                        "PHOTO" -> {
                            val _picture = Photo.find(parts[1])
                            val _bounds = _picture?.cameraUpdate
                            if (_bounds != null)
                                AppState.mapController!!.map.animateCamera(_bounds)
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the map state, the project name and the five FileAttributeManager fields under fixed
     * keys. onRestoreInstanceState reads the same keys back with empty-string defaults.
     */
    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {
        AppState.mapController?.saveState()
        outState.putString("fileAttributeManager.lastFile", fileAttributeManager.lastFile)
        outState.putString("fileAttributeManager.featureTag", fileAttributeManager.featureTag)
        outState.putString("fileAttributeManager.featureID", fileAttributeManager.featureID)
        outState.putString("fileAttributeManager.oldFileName", fileAttributeManager.oldFileName)
        outState.putString("fileAttributeManager.attributeFieldID", fileAttributeManager.attributeFieldID)

        val _project_name = Project.current?.name ?: ""
        outState.putString("ProjectName", _project_name)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The restored name is opened by initializeMapState only when no project is already
        // current and no import is queued.
        projectName = savedInstanceState.getString(
            "ProjectName",
            "",
        )
        fileAttributeManager.lastFile =
            savedInstanceState.getString(
                "fileAttributeManager.lastFile",
                "",
            )
        fileAttributeManager.featureTag =
            savedInstanceState.getString(
                "fileAttributeManager.featureTag",
                "",
            )
        fileAttributeManager.featureID =
            savedInstanceState.getString(
                "fileAttributeManager.featureID",
                "",
            )
        fileAttributeManager.oldFileName =
            savedInstanceState.getString(
                "fileAttributeManager.oldFileName",
                "",
            )
        fileAttributeManager.attributeFieldID =
            savedInstanceState.getString(
                "fileAttributeManager.attributeFieldID",
                "",
            )
    }

    override fun onStart() {
        super.onStart()
        // Registration and the GNSS start are wrapped in try, so a failure is logged and onStart
        // still completes.
        try {
            registerReceiver(
                providersChangedReceiver,
                IntentFilter("android.location.PROVIDERS_CHANGED"),
            )
            GnssEvents.getInstance().start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onStop() {
        // The map state is saved first. unregisterReceiver throws when the receiver is not
        // registered, and the catch logs that and lets onStop finish.
        AppState.mapController?.saveState()
        try {
            unregisterReceiver(providersChangedReceiver)
            GnssEvents.getInstance().stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onStop()
    }

    override fun onPause() {
        AppState.mapController?.saveState()
        // Clearing resumed here means results delivered before the next onPostResume are deferred.
        resumed = false
        super.onPause()
    }

    override fun onPostResume() {
        super.onPostResume()
        // resumed is set before the early return, and the project change listener is installed
        // again.
        resumed = true
        Project.setOnProjectChanged { updateProjectState() }
        if (isFinishing) return
        // Pending results are replayed only after startup has finished. Until then,
        // initializeMapState replays them itself.
        if (restoreReady) {
            if (pendingAttributesRestore) {
                fileAttributeManager.processAttributesResult(supportFragmentManager)
                pendingAttributesRestore = false
            }

            if (pendingCompassRestore) {
                fileAttributeManager.processLayersResult()
                pendingCompassRestore = false
            }

            if (pendingTrackRestore) {
                fileAttributeManager.processMeasureResult()
                pendingTrackRestore = false
            }
        }
        if (externalGpsRequested) {
            // The !! needs a GNSS session to exist whenever ExternalGPS was requested. The
            // session's device type chooses between the Bluetooth and USB panels.
            showFragment(GnssConnectionFragment.newInstance(GnssConnectionService.session!!.device is BluetoothGnssDevice))
        } else if (trackRecorderRequested) {
            startTrackRecording()
        } else if (featureRecorderRequested) {
            startFeatureRecording()
        }
        externalGpsRequested = false
        trackRecorderRequested = false
        featureRecorderRequested = false

        // Update the drawers
        val _show_ntrip = GnssConnectionService.session?.receiver?.supportsNtrip ?: false
        // Both drawer items are visible only while a receiver is connected and supports the
        // feature. Without a session, both flags evaluate false.
        val _driver = GnssConnectionService.session?.receiver?.driverName
        val _show_ssage = "SSAGE" == _driver
        (
            findViewCached(R.id.nav_view) as NavigationView?
        )?.menu
            ?.findItem(R.id.nav_gps_ntrip)?.isVisible = GnssConnectionService.isConnected() && _show_ntrip
        (
            findViewCached(R.id.nav_view) as NavigationView?
        )?.menu
            ?.findItem(R.id.nav_gps_ssage)?.isVisible = GnssConnectionService.isConnected() && _show_ssage
    }

    /**
     * Inflates mainmenu into the toolbar and returns true so the menu is shown.
     */
    override fun onCreateOptionsMenu(_menu: Menu?): Boolean {
        val inflater = getMenuInflater()
        inflater.inflate(R.menu.mainmenu, _menu)
        return true
    }

    /**
     * Home toggles the drawer. The other items open panels or recorders with the same
     * single-instance checks as the drawer, and super is always called.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                DrawerUtils.toggleDrawer(
                    findViewCached(R.id.drawer_layout) as DrawerLayout,
                    findViewCached(R.id.left_drawer) as FrameLayout,
                )
            }
            R.id.action_layers -> {
                if (currentFragment?.get() !is LayersFragment) {
                    showFragment(LayersFragment())
                }
            }
            R.id.action_project -> {
                if (currentFragment?.get() !is ProjectFragment) {
                    showFragment(ProjectFragment())
                }
            }
            R.id.action_record_feature -> {
                startFeatureRecording()
            }
            R.id.action_record_track -> {
                startTrackRecording()
            }

            R.id.action_take_photo -> {
                takePhoto()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * SidebarHost entry point, so fragments can dismiss themselves through the activity.
     */
    override fun closeSidebar() {
        clearCurrentFragment()
    }

    private fun clearCurrentFragment() {
        // Returns early when the referent has already been collected, and currentFragment is then
        // left unchanged.
        if (currentFragment?.get() == null) return
        val _fm = supportFragmentManager
        // Uses the same commit fallback as showFragment: if commit throws after state has been
        // saved, the removal is repeated with commitAllowingStateLoss.
        try {
            _fm.beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_right,
                )
                .remove(currentFragment!!.get() as Fragment)
                .commit()
        } catch (e: Exception) {
            e.printStackTrace()
            _fm.beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_right,
                )
                .remove(currentFragment!!.get() as Fragment)
                .commitAllowingStateLoss()
        }
        // A null reference tells onBackPressed that the sidebar is closed.
        currentFragment = null
    }

    /**
     * Fills the whole screen with the sidebar. narrowSidebar returns it to 320 dp, and both keep
     * the height at MATCH_PARENT.
     */
    fun expandSidebar() {
        val _params: RelativeLayout.LayoutParams =
            findViewCached(R.id.Sidebar)!!.layoutParams as RelativeLayout.LayoutParams
        _params.height = RelativeLayout.LayoutParams.MATCH_PARENT
        _params.width = RelativeLayout.LayoutParams.MATCH_PARENT
        findViewCached(R.id.Sidebar)!!.layoutParams = _params
    }

    fun narrowSidebar() {
        val _params: RelativeLayout.LayoutParams =
            findViewCached(R.id.Sidebar)!!.layoutParams as RelativeLayout.LayoutParams
        _params.height = RelativeLayout.LayoutParams.MATCH_PARENT
        _params.width = DensityUtils.dpToPx(320f)
        findViewCached(R.id.Sidebar)!!.layoutParams = _params
    }

    //**KMZ Export Options
    private fun showKmzOptions(_should_zip: Boolean) {
        // Each format dialog receives _should_zip: true when opened from showShareDialog, false
        // from showExportDialog.
        KmzExportDialog.newInstance(_should_zip)
            .show(supportFragmentManager, "")
    }

    //**ShapeFile Export Options
    private fun showShapefileOptions(_should_zip: Boolean) {
        ShapefileExportDialog.newInstance(_should_zip).show(supportFragmentManager, "")
    }

    //**Spreadsheet Export Options
    private fun showSpreadsheetOptions(_should_zip: Boolean) {
        SpreadsheetExportDialog.newInstance(_should_zip).show(supportFragmentManager, "")
    }

    //**CSV Export Options
    private fun showCsvOptions(_should_zip: Boolean) {
        CsvExportDialog.newInstance(_should_zip).show(supportFragmentManager, "")
    }

    //**GeoJSON Export Options
    private fun showGeoJsonOptions(_should_zip: Boolean) {
        GeoJsonExportDialog.newInstance(_should_zip).show(supportFragmentManager, "")
    }

    //**GeoPackage Export Options
    private fun showGeoPackageOptions(_should_zip: Boolean) {
        GeoPackageExportDialog.newInstance(_should_zip).show(supportFragmentManager, "")
    }

    private fun showExportDialog() {
        val _export = arrayOf<CharSequence>(
            getString(R.string.export_project),
            getString(R.string.export_kmz),
            getString(R.string.export_shapefiles),
            getString(R.string.export_geojson),
            getString(R.string.export_csv),
            getString(R.string.export_spreadsheet),
            getString(R.string.export_geopackage),
        )
        val _dialog = androidx.appcompat.app.AlertDialog.Builder(this).apply {
            setItems(_export) { dialog, which ->
                when (which) {
                    0 -> {
                        // Project.current!! is evaluated inside the try, so having no open project
                        // also ends in the export_failed toast.
                        try {
                            ProjectExportService
                                .start(this@MapsActivity, Project.current!!.name)
                        } catch (_e: Exception) {
                            _e.printStackTrace()
                            Toast.makeText(
                                this@MapsActivity,
                                getString(R.string.export_failed),
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    }
                    1 -> showKmzOptions(false)
                    2 -> showShapefileOptions(false)
                    3 -> showGeoJsonOptions(false)
                    4 -> showCsvOptions(false)
                    5 -> showSpreadsheetOptions(false)
                    6 -> showGeoPackageOptions(false)
                }
            }
        }
        val _export_dialog = _dialog.create()
        _export_dialog.show()
    }

    private fun showExportTemplateDialog() {
        // Always opens with false, the same value the export list passes to its format dialogs.
        ExportTemplateDialog.newInstance(false).show(supportFragmentManager, "")
    }

    // Falls back to a state-loss commit when the dialog cannot be shown directly
    fun showDialogSafely(
        fragmentManager: FragmentManager,
        dialogFragment: DialogFragment,
        tag: String,
    ) {
        // show() commits normally. If it throws, for example after state was saved, the dialog is
        // added in a new transaction with commitAllowingStateLoss.
        try {
            dialogFragment.show(fragmentManager, tag)
        } catch (e: Exception) {
            val transaction = fragmentManager.beginTransaction()
            transaction.add(dialogFragment, tag)
            transaction.commitAllowingStateLoss()
        }
    }

    private class ProvidersChangedReceiver : BroadcastReceiver() {
        /**
         * Refreshes the map controller's settings for every broadcast it receives. It is
         * registered only for PROVIDERS_CHANGED, and a null controller makes the call do nothing.
         */
        override fun onReceive(context: Context, intent: Intent) {
            AppState.mapController?.refreshSettings()
        }
    }
}
