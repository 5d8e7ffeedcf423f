/*
 * Receives a confirmed threshold or a picked color, writes it to preferences and refreshes the
 * recording sidebar. type selects the threshold: 1 is minimum distance, 2 is minimum time, and any
 * other value is required accuracy.
 */
package app.map

import app.colorpicker.ColorSelectedListener
import app.context.ProjectHelper
import app.util.putDouble

class TrackSettingListener(
    val trackRecorderSidebarFragment: TrackRecorderSidebarFragment,
    val type: Int
) :
    ColorSelectedListener, TrackSettingListener2 {
    override fun onTrackSettingChanged(enabled: Boolean, value: Double) {
        when (type) {
            1 ->
            {
                // Disabling stores an "off" value instead of removing the key: 0.0 here and for
                // time, and Double.MAX_VALUE for accuracy, which updateLabels shows as "∞".
                if(enabled) ProjectHelper.getPreferences().edit().putDouble("TRACK_MIN_DIST",value).apply()
                else ProjectHelper.getPreferences().edit().putDouble("TRACK_MIN_DIST",0.0).apply()
                trackRecorderSidebarFragment.updateLabels()
            }
            2 ->
            {
                if(enabled) ProjectHelper.getPreferences().edit().putDouble("TRACK_MIN_TIME",value).apply()
                else ProjectHelper.getPreferences().edit().putDouble("TRACK_MIN_TIME",0.0).apply()
                trackRecorderSidebarFragment.updateLabels()
            }
            else ->
            {
                if(enabled) ProjectHelper.getPreferences().edit().putDouble("TRACK_MIN_ACCURACY",value).apply()
                else ProjectHelper.getPreferences().edit().putDouble("TRACK_MIN_ACCURACY",Double.MAX_VALUE).apply()
                trackRecorderSidebarFragment.updateLabels()
            }
        }
    }

    override fun onColorSelected(value: Int) {
        ProjectHelper.getPreferences().edit().putInt("TRACK_COLOR", value).apply()
        // The safe calls skip the repaint when the sidebar's view is destroyed, but the color is
        // still saved.
        trackRecorderSidebarFragment.binding?.btnForward?.setBackgroundColor(value)
    }
}
