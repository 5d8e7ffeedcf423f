/*
 * Runs the settings screen. The activity inflates the layout, puts a preference fragment in the
 * settings container and returns two flags to its caller: one for display-related changes and one
 * for length-related changes. The nested fragment builds the preference tree and fills the geoid
 * list from files on storage. It handles each change by checking or reverting the value,
 * refreshing summaries and then forwarding the key to the activity. The result is sent again on
 * every forwarded change and in onPause and onStop, and both flags survive recreation through the
 * saved-state bundle.
 */
package np.com.softwel.swmaps

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NavUtils
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.viewbinding.ViewBindings
import com.google.android.material.appbar.MaterialToolbar
import app.callbacks.LoadingDialogs
import app.callbacks.Prefs
import app.callbacks.SettingsPreferenceClickListener
import app.callbacks.StorageDirs
import app.db.ProjectDatabase
import app.dialogs.ConfirmDialogFragment
import app.dialogs.ConfirmDialogFragment.Companion.newInstance
import app.files.FileNameFilter
import app.files.GeoidManager
import app.geo.GeoUtils
import app.util.getDouble
import app.map.MultiRoleHandler
import app.context.ProjectHelper
import java.io.File
import java.text.DecimalFormat
import kotlin.math.ceil

/**
 * The fragment forwards every change it handles to this activity. The two flags only ever go from
 * false to true while the activity lives.
 */
class SettingsActivity : AppCompatActivity(), OnSharedPreferenceChangeListener {
    /**
     * Assigned in onCreate before the content view and action bar are set; the root is read back
     * as target and the toolbar as store.
     */
    lateinit var binding: MultiRoleHandler
    var settingsUpdated = false
    var chainageSettingsUpdated = false
    /**
     * Sets RESULT_OK with both flags each time it runs, so the caller gets the latest flags
     * however the screen is closed.
     */
    fun sendResult() {
        val data = Intent()
        data.putExtra("settingsUpdated", settingsUpdated)
        data.putExtra("chainageSettingsUpdated", chainageSettingsUpdated)
        setResult(RESULT_OK, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both the settings container and the toolbar are required in the layout
        val view = layoutInflater.inflate(R.layout.settings_activity, null, false)
        if (ViewBindings.findChildViewById<FrameLayout>(view, R.id.settings) == null)
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.settings))
        val toolbar = ViewBindings.findChildViewById<MaterialToolbar>(view, R.id.toolbar)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.toolbar))
        // The root view must be a ConstraintLayout, or this cast throws a ClassCastException.
        binding = MultiRoleHandler(13, view as ConstraintLayout, toolbar)
        setContentView(binding.target as ConstraintLayout)
        setSupportActionBar(binding.store as MaterialToolbar)
        title = getString(R.string.nav_menu_settings)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The back-reference is only useful when the fragment is added below. After recreation the
        // fragment manager restores its own instance, and this new one is dropped.
        val settingsFragment = SettingsFragment()
        settingsFragment.settingsActivity = this
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().replace(R.id.settings, settingsFragment).commit()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Restores the flags so that a change made before a rotation is still reported; with no
        // bundle, both start false.
        settingsUpdated = savedInstanceState?.getBoolean("settingsUpdated") ?: false
        chainageSettingsUpdated = savedInstanceState?.getBoolean("chainageSettingsUpdated") ?: false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("settingsUpdated", settingsUpdated)
        outState.putBoolean("chainageSettingsUpdated", chainageSettingsUpdated)
    }

    override fun onStop() {
        sendResult()
        super.onStop()
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        // Night mode is applied at once, reading the value through Prefs.prefs rather than the
        // passed preferences.
        if (key == "pref_dark_mode") {
            ProjectHelper.setNightMode(Prefs.prefs.getBoolean("pref_dark_mode", false))
        }
        // Display keys are checked first, so a key found in both sets only raises settingsUpdated.
        if (key in Prefs.displayPrefKeys) {
            settingsUpdated = true
        } else if (key in Prefs.lengthPrefKeys) {
            chainageSettingsUpdated = true
        }
        sendResult()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the action bar's home button is handled here; the result has already been set by
        // earlier sendResult calls.
        if (item.itemId == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        sendResult()
        super.onPause()
    }

    class SettingsFragment : PreferenceFragmentCompat(), OnSharedPreferenceChangeListener {
        var settingsActivity: SettingsActivity? = null
        /**
         * Lowest allowed chainage interval in meters; the feet limit is derived from it on each
         * change.
         */
        val minChainInterval = 10.0
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)
            // The geoid list is rebuilt from disk each time the preferences are created.
            val geoid = findPreference<ListPreference>("pref_geoid_file")
            if (geoid != null) {
                geoid.key = "pref_geoid_file"
                val geoFile = GeoidManager.geoidModel
                var files = arrayListOf<String>()
                try {
                    val geoidDir = File(StorageDirs.storageRoot, "Geoids")
                    // listFiles returns null when the folder is missing or unreadable, so the list
                    // then stays empty. Names are sorted in plain string order.
                    val geoidFiles = geoidDir.listFiles(FileNameFilter(0))
                    if (geoidFiles != null) files = ArrayList(geoidFiles.map { it.name }.sorted())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The localized none entry always comes first, so the list is never empty. Entries
                // and values are the same strings, so the stored value is the file name itself.
                val gArray = arrayListOf(getString(R.string.none))
                gArray.addAll(files)
                geoid.entries = gArray.toTypedArray()
                geoid.entryValues = gArray.toTypedArray()
                geoid.title = getString(R.string.geoid_file)
                // The summary and the selected value come from the geoid model that is currently
                // loaded, not from the stored preference.
                geoid.summary = GeoidManager.geoidModel.name
                geoid.setDialogTitle(getString(R.string.select_geoid_file))
                geoid.isPersistent = true
                geoid.value = GeoidManager.geoidModel.name
            }
            updateSummaries()
            val appFolder = findPreference<Preference>("pref_app_folder")
            // The storage path is shortened to start at SW_Maps, or else at Android. If it holds
            // neither, the full absolute path is shown.
            val diff = StorageDirs.storageRoot.absolutePath
            var baseDir = diff
            if (diff.contains("SW_Maps")) baseDir = diff.substring(diff.indexOf("SW_Maps"))
            else if (diff.contains("Android")) baseDir = diff.substring(diff.indexOf("Android"))
            // The preference XML must define pref_app_folder, or this throws.
            appFolder!!.summary = baseDir
            // Each clickable preference gets its own listener instance with a distinct number; the
            // tracking ones below use 0, 1 and 2.
            appFolder.onPreferenceClickListener = SettingsPreferenceClickListener(this, 3)
            updateTrackSummaries()
            val trackMinDistPref = findPreference<Preference>("TRACK_MIN_DIST")
            val trackMinTimePref = findPreference<Preference>("TRACK_MIN_TIME")
            val trackMinAccuracyPref = findPreference<Preference>("TRACK_MIN_ACCURACY")
            // Click listeners are attached only when all three tracking preferences exist.
            if (trackMinDistPref != null && trackMinTimePref != null && trackMinAccuracyPref != null) {
                trackMinDistPref.onPreferenceClickListener = SettingsPreferenceClickListener(this, 0)
                trackMinTimePref.onPreferenceClickListener = SettingsPreferenceClickListener(this, 1)
                trackMinAccuracyPref.onPreferenceClickListener = SettingsPreferenceClickListener(this, 2)
            }
        }

        override fun onPause() {
            super.onPause()
            // Registration is paired with onResume, so changes made while the fragment is paused
            // are not handled here.
            preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        }

        override fun onResume() {
            super.onResume()
            preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        }

        override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
            when (key) {
                "pref_geoid_file" -> {
                    val geoidFileName = prefs.getString("pref_geoid_file", "None")
                    // On a successful load the summary shows the chosen file name. On failure the
                    // stored value is reset to None and a toast is shown.
                    if (GeoidManager.loadGeoid(geoidFileName)) {
                        val geoidPref = findPreference<Preference>("pref_geoid_file") as ListPreference
                        geoidPref.summary = geoidFileName
                    } else {
                        Toast.makeText(activity, getString(R.string.geoid_loading_failed), Toast.LENGTH_SHORT).show()
                        // commit writes at once, so None is already stored when the summary is
                        // reset. The write itself reaches this listener again under the same key.
                        val pref = prefs.edit()
                        pref.putString("pref_geoid_file", "None")
                        pref.commit()
                        (findPreference<Preference>("pref_geoid_file") as ListPreference).summary = "None"
                    }
                }
                "pref_mock_location" -> {
                    if (prefs.getBoolean("pref_mock_location", false)) {
                        // If the provider cannot be registered, the preference is turned back off
                        // and the box is unchecked. That revert calls this listener again with
                        // false, so the removal branch below also runs.
                        if (!GeoUtils.registerMockGpsProvider()) {
                            val pref = prefs.edit()
                            pref.putBoolean("pref_mock_location", false)
                            pref.apply()
                            findPreference<CheckBoxPreference>("pref_mock_location")?.isChecked = false
                            with(requireContext()) {
                                val dlg = ConfirmDialogFragment()
                                dlg.newInstance(
                                    getString(R.string.mock_location_error),
                                    getString(R.string.mock_location_error_msg),
                                    getString(R.string.ok), "", true
                                )
                                dlg.show(parentFragmentManager, "")
                            }
                        }
                    } else {
                        // Turning the option off removes the GPS test provider. A
                        // SecurityException is ignored without a message, and other errors are
                        // only printed.
                        try {
                            val locationManager = ProjectHelper.getAppContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
                            locationManager.removeTestProvider(LocationManager.GPS_PROVIDER)
                            Log.e("MOCK", "Mock location provider unregistered!")
                        } catch (_: SecurityException) {
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                "pref_length_unit" -> {
                    // Only the summary's unit suffix changes; the stored number is not converted.
                    // For example, 50 under meters becomes 50ft after switching to feet. Other
                    // unit values leave the summary as it was.
                    val etPref = findPreference<EditTextPreference>("pref_chainage_interval")
                    val chInterval = prefs.getString("pref_chainage_interval", "50")!!
                    val unitPref = Prefs.getLengthUnit()
                    if (unitPref == getString(R.string.v_meters_kilometers)) {
                        etPref?.summary = "${chInterval}m"
                    } else if (unitPref == getString(R.string.v_feet_miles)) {
                        etPref?.summary = "${chInterval}ft"
                    }
                }
                "pref_chainage_interval" -> {
                    // With no stored unit, meters/kilometers is assumed, so the metric minimum
                    // applies.
                    val unitPref = Prefs.prefs.getString("pref_length_unit", Prefs.getResString(R.string.v_meters_kilometers))
                    val isMetricUnit = unitPref == Prefs.getResString(R.string.v_meters_kilometers)
                    var minCh = minChainInterval
                    // In feet, round the minimum up to a round number of feet
                    if (!isMetricUnit) minCh = (minCh / 0.3048).let {
                        // Example: 10 m is about 32.81 ft. The loop divides once to 3.28 with n =
                        // 10 and stops, so the minimum becomes 10 × ceil(3.281) = 40 ft.
                        var i = it
                        var n = 1
                        do {
                            i /= 10.0
                            n *= 10
                        } while (i > 10.0)
                        n * ceil(it / n)
                    }
                    // A missing or non-numeric entry falls back to 50.0.
                    var chInterval = prefs.getString("pref_chainage_interval", "50")?.toDoubleOrNull() ?: 50.0
                    val intervalPref = findPreference<EditTextPreference>("pref_chainage_interval")
                    // Only a lower bound is enforced; a value below the minimum is raised to it,
                    // and there is no upper limit.
                    if (chInterval < minCh) {
                        Toast.makeText(requireContext(), getString(R.string.chainage_interval_set_to_minimum), Toast.LENGTH_SHORT).show()
                        chInterval = minCh
                    }
                    if (isMetricUnit) intervalPref?.summary = "${chInterval}m"
                    else intervalPref?.summary = "${chInterval}ft"
                    // Without an open project only the preference is written.
                    val db: ProjectDatabase? = LoadingDialogs.openProject.value
                    // The value is written back in Double form, so "50" becomes "50.0". That
                    // changes the stored string, and this listener runs once more with the
                    // rewritten value.
                    with(Prefs.prefs.edit()) { putString("pref_chainage_interval", "$chInterval"); apply() }
                    // The old row is deleted before inserting, so project_info keeps a single
                    // chInterval row holding the number as a Double.
                    if (db != null) {
                        val values = ContentValues()
                        values.put("attr", "chInterval")
                        values.put("value", chInterval)
                        db.execute("DELETE FROM project_info WHERE attr='chInterval';", null)
                        db.insertReplace("project_info", values)
                    }
                }
            }
            // Summaries are refreshed before the change is forwarded to the activity, which sets
            // the result flags. After a recreation settingsActivity is null and the host activity
            // is used.
            updateSummaries()
            (settingsActivity ?: activity as? SettingsActivity)?.onSharedPreferenceChanged(prefs, key)
        }

        /**
         * Only keys that already have a stored value are visited, so preferences never written
         * keep their XML summary. List summaries show the raw value, not the entry label. Errors
         * are caught per key, so one failing preference does not stop the rest.
         */
        fun updateSummaries() {
            val sharedPrefs = preferenceScreen.sharedPreferences
            val keySet = sharedPrefs?.all?.keys
            keySet?.forEach { prefName ->
                try {
                    val pref = findPreference<Preference>(prefName)
                    if (pref is ListPreference) {
                        pref.summary = pref.value
                    }
                    if (pref is EditTextPreference) {
                        pref.summary = pref.text
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        fun updateTrackSummaries() {
            // The pattern gives one to three decimals: 2 shows as 2.0 and 1.23456 as 1.235.
            val formatter = DecimalFormat("0.0##")
            val prefDist = findPreference<Preference>("TRACK_MIN_DIST")
            val prefTime = findPreference<Preference>("TRACK_MIN_TIME")
            val prefAccuracy = findPreference<Preference>("TRACK_MIN_ACCURACY")
            // With nothing stored, distance shows 0.0m and time shows 1.0s.
            if (prefDist != null && prefTime != null && prefAccuracy != null) {
                prefDist.summary =
                    "${formatter.format(ProjectHelper.getPreferences().getDouble("TRACK_MIN_DIST", 0.0))}m"
                prefTime.summary =
                    "${formatter.format(ProjectHelper.getPreferences().getDouble("TRACK_MIN_TIME", 1.0))}s"
                val accuracy = ProjectHelper.getPreferences().getDouble("TRACK_MIN_ACCURACY", Double.MAX_VALUE)
                // Double.MAX_VALUE marks the accuracy limit as off and is shown as ∞. This is also
                // the default when nothing is stored.
                if (accuracy == Double.MAX_VALUE)
                    prefAccuracy.summary = "∞"
                else
                    prefAccuracy.summary =
                        "${formatter.format(ProjectHelper.getPreferences().getDouble("TRACK_MIN_ACCURACY", Double.MAX_VALUE))}m"
            }
        }
    }
}
