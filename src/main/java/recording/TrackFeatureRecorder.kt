package recording

/** The feature-tracking state that TrackFeatureRecorderService records into. */
typealias TrackFeatureRecorder = tracking.DebugFlags
