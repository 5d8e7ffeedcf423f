/*
 * Turns a tap on a settings preference into one of two actions, chosen by the variant given at
 * construction rather than by which preference was tapped. The first three variants read a stored
 * track setting from the project preferences, each with its own key and default. They put a title,
 * a hint and that value into a Bundle and show a TrackSettingDialogFragment whose listener is
 * bound to the settings fragment. Any other variant tries to open the device's file manager at the
 * storage root.
 */
package app.callbacks

import android.os.Build
import android.os.Bundle
import androidx.preference.Preference
import app.context.ProjectHelper
import app.map.TrackSettingDialogFragment
import app.util.DisplayScale
import np.com.softwel.swmaps.App
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.SettingsActivity
import np.com.softwel.swmaps.TrackMinAccuracyListener
import np.com.softwel.swmaps.TrackMinDistanceListener
import np.com.softwel.swmaps.TrackMinTimeListener

/**
 * Handles tap events on settings preferences.
 *
 *   variant 0 — opens the track setting dialog for the minimum distance between points.
 *   variant 1 — opens the track setting dialog for the minimum time between points.
 *   variant 2 — opens the track setting dialog for the required accuracy.
 *   variant 3 — on Samsung devices, launches the My Files app at [StorageDirs.storageRoot].
 */
class SettingsPreferenceClickListener(private val fragment: SettingsActivity.SettingsFragment, private val variant: Int) : Preference.OnPreferenceClickListener {

    override fun onPreferenceClick(preference: Preference): Boolean {
        // Every branch returns true, which tells the preference framework the click was handled.
        when (variant) {
            0 -> {
                val title  = fragment.getString(R.string.min_distance_between_points)
                val body   = fragment.getString(R.string.minimum_distance_m)
                val ctx    = App.appContext
                // The dialog opens with the value stored under TRACK_MIN_DIST, or 0.0 when nothing
                // has been stored.
                val cur    = DisplayScale.getDouble(ProjectHelper.getPreferences(), "TRACK_MIN_DIST", 0.0)
                val bundle = Bundle()
                bundle.putString("TITLE", title)
                bundle.putString("HINT", body)
                bundle.putDouble("VALUE", cur)
                val dialog = TrackSettingDialogFragment()
                dialog.arguments = bundle
                // The listener is attached before show, so the entered value is routed to
                // TrackMinDistanceListener for this settings fragment.
                dialog.listener = TrackMinDistanceListener(fragment)
                dialog.show(fragment.parentFragmentManager, dialog.tag)
                return true
            }
            1 -> {
                val title  = fragment.getString(R.string.min_time_period_between_points)
                val body   = fragment.getString(R.string.minimum_time_s)
                val ctx    = App.appContext
                // The dialog falls back to 1.0 when no minimum time has been stored.
                val cur    = DisplayScale.getDouble(ProjectHelper.getPreferences(), "TRACK_MIN_TIME", 1.0)
                val bundle = Bundle()
                bundle.putString("TITLE", title)
                bundle.putString("HINT", body)
                bundle.putDouble("VALUE", cur)
                val dialog = TrackSettingDialogFragment()
                dialog.arguments = bundle
                dialog.listener = TrackMinTimeListener(fragment)
                dialog.show(fragment.parentFragmentManager, dialog.tag)
                return true
            }
            2 -> {
                val title  = fragment.getString(R.string.required_accuracy)
                val body   = fragment.getString(R.string.accuracy_m)
                val ctx    = App.appContext
                // With no stored accuracy, the dialog starts at Double.MAX_VALUE, the largest
                // double.
                val cur    = DisplayScale.getDouble(ProjectHelper.getPreferences(), "TRACK_MIN_ACCURACY", Double.MAX_VALUE)
                val bundle = Bundle()
                bundle.putString("TITLE", title)
                bundle.putString("HINT", body)
                bundle.putDouble("VALUE", cur)
                val dialog = TrackSettingDialogFragment()
                dialog.arguments = bundle
                dialog.listener = TrackMinAccuracyListener(fragment)
                dialog.show(fragment.parentFragmentManager, dialog.tag)
                return true
            }
            else -> {
                val folder = StorageDirs.storageRoot
                // Lowercasing makes the manufacturer comparison ignore case, so "Samsung" and
                // "SAMSUNG" both match.
                val mfg    = Build.MANUFACTURER?.lowercase()
                if (mfg == "samsung")
                    try {
                        val ctx = App.appContext
                        // getLaunchIntentForPackage yields null when that package is not
                        // installed, and the safe calls then skip the launch. Any exception from
                        // starting the activity is printed, and the tap still counts as handled.
                        ProjectHelper.getAppContext().packageManager.getLaunchIntentForPackage("com.sec.android.app.myfiles")?.apply {
                            action = "samsung.myfiles.intent.action.LAUNCH_MY_FILES"; putExtra("samsung.myfiles.intent.extra.START_PATH", folder.absolutePath)
                        }?.let { fragment.startActivity(it) }
                    } catch (e: Exception) { e.printStackTrace() }
                return true
            }
        }
    }
}
