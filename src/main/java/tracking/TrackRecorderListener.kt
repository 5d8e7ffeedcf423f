/*
 * Holds only callback declarations with empty bodies. Nothing here records or keeps state; the
 * caller decides when each one fires.
 */
package tracking

/**
 * Told about TrackRecorder's track: recording started or stopped, a point saved, a pause or colour
 * change. Every method has an empty default, so a listener overrides only what it needs.
 */
interface TrackRecorderListener {
    fun onRecordingStarted() {}
    fun onPointAdded() {}
    fun onStateChanged() {}
    fun onColorChanged() {}
    fun onRecordingStopped() {}
}
