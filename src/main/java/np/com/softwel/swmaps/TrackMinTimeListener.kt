/*
 * Stores a changed minimum tracking time, or 0.0 when it is turned off, then refreshes the
 * fragment's tracking summaries.
 */
package np.com.softwel.swmaps

import app.util.putDouble
import app.map.TrackSettingListener2
import app.context.ProjectHelper

class TrackMinTimeListener(private val fragment: SettingsActivity.SettingsFragment) : TrackSettingListener2 {
    override fun onTrackSettingChanged(enable: Boolean, time: Double) {
        if (enable) {
            ProjectHelper.getPreferences().edit().putDouble("TRACK_MIN_TIME", time).apply()
        } else {
            // Turning it off stores 0.0, shown as 0.0s. A value never stored reads as 1.0s.
            ProjectHelper.getPreferences().edit().putDouble("TRACK_MIN_TIME", 0.0).apply()
        }
        fragment.updateTrackSummaries()
    }
}
