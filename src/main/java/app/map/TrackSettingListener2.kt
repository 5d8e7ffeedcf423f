/*
 * One callback carries both the switch and the number, and value arrives as a Double whatever the
 * setting.
 */
package app.map

/**
 * Receives the value entered in TrackSettingDialogFragment (minimum distance, minimum time or
 * required accuracy, depending on the listener): enable is the dialog's switch.
 */
interface TrackSettingListener2 {
    fun onTrackSettingChanged(enable: Boolean, value: Double)
}
