/*
 * Stores a changed minimum tracking accuracy and then refreshes the fragment's tracking summaries
 * so the new limit appears.
 */
package np.com.softwel.swmaps

import app.util.putDouble
import app.map.TrackSettingListener2
import app.context.ProjectHelper

class TrackMinAccuracyListener(private val fragment: SettingsActivity.SettingsFragment) : TrackSettingListener2 {
    override fun onTrackSettingChanged(enable: Boolean, accuracy: Double) {
        if (enable) {
            ProjectHelper.getPreferences().edit().putDouble("TRACK_MIN_ACCURACY", accuracy).apply()
        } else {
            // Turning it off stores Double.MAX_VALUE, which the fragment shows as ∞.
            ProjectHelper.getPreferences().edit().putDouble("TRACK_MIN_ACCURACY", Double.MAX_VALUE)
                .apply()
        }
        fragment.updateTrackSummaries()
    }
}
