/*
 * Implementers must supply the text refresh and the start and stop displays, which FeatureTracking
 * calls from startRecording and stopRecording. onPointAdded simply reuses updateTrackingText.
 */
package tracking

/**
 * Told about feature tracking (FeatureTracking): started, stopped, and each point the recorder service
 * saves. RecordFeatureSidebarFragment shows the state.
 */
interface TrackingListener {
    fun updateTrackingText()
    fun showTrackingStarted()
    fun showTrackingStopped()

    /** Called by the recorder service after each saved point; the point count has changed. */
    fun onPointAdded() = updateTrackingText()
}
