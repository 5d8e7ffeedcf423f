/*
 * Writes a compound button's new checked state straight to one setting, chosen by the mode given
 * at construction, on every change.
 */
package app.map

import android.widget.CompoundButton
import app.context.ProjectHelper
import app.gnss4.RtcmParser

/**
 * Mode 0 saves TRACK_MOVE_MAP to preferences. Any other mode sets RtcmParser.applyBaseAntennaOffset instead.
 */
class TrackSettingCheckListener(
	private val mode: Int
): CompoundButton.OnCheckedChangeListener {
	
	override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
		when (mode) {
			0 -> {
				// apply() saves in the background without blocking.
				ProjectHelper.getPreferences().edit().putBoolean("TRACK_MOVE_MAP", isChecked).apply()
			}
			else -> {
				RtcmParser.applyBaseAntennaOffset.value = isChecked
			}
		}
	}
	
}
