/*
 * Stores a changed minimum tracking distance, or 0.0 when it is turned off, then refreshes the
 * fragment's tracking summaries.
 */
package np.com.softwel.swmaps

import app.util.putDouble
import app.map.TrackSettingListener2
import app.context.ProjectHelper

class TrackMinDistanceListener(private val fragment: SettingsActivity.SettingsFragment) : TrackSettingListener2 {
    override fun onTrackSettingChanged(enable: Boolean, dist: Double) {
        if (enable) {
            ProjectHelper.getPreferences().edit().putDouble("TRACK_MIN_DIST", dist).apply()
        } else {
            // 0.0 is also the default the summary reads when nothing is stored, so both show as
            // 0.0m.
            ProjectHelper.getPreferences().edit().putDouble("TRACK_MIN_DIST", 0.0).apply()
        }
        fragment.updateTrackSummaries()
    }
}
