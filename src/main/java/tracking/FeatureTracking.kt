/*
 * Keeps one recording session in a singleton. startRecording stores the layer, feature and
 * starting sequence, clears the points, distance and last position, then tells both listener
 * lists. stopRecording undoes this. Every Boolean property reads or writes enabled, so they all
 * flip one shared state. Map listeners sit in a private list that only registerListener and
 * removeListener touch; listeners is public.
 */
package tracking

import androidx.lifecycle.MutableLiveData
import app.data.model.Feature
import app.data.model.FeatureLayer
import app.data.model.TrackPoint
import com.google.android.gms.maps.model.LatLng

/**
 * Process-wide state of feature tracking: the line or polygon feature that
 * TrackFeatureRecorderService extends with GNSS positions.
 * enabled is the one recording flag; isTracking, featureTrackEnabled and recording read it.
 */
object FeatureTracking {

    @JvmField
    var enabled = false

    val isTracking: Boolean
        get() = enabled
    val featureTrackEnabled: Boolean
        get() = enabled
    var recording: Boolean
        get() = enabled
        set(value) {
            enabled = value
        }

    var selectedLayer: FeatureLayer? = null
    var selectedFeature: Feature? = null

    /** The feature the recorded points belong to (their fid). */
    val listener: Feature?
        get() = selectedFeature

    var lastLatLng: LatLng? = null
    var lastTime = 0L
    /** Sequence of the last point of the feature; the service numbers each new point after it. */
    var pointSeq = 0
    val points = ArrayList<TrackPoint>()
    var distance = 0.0
    val featureTrackDistance: Double
        get() = distance
    /**
     * Observers watch this LiveData for the point count. Start and stop reset it through
     * postValue, which may be called from any thread and delivers on the main thread later.
     */
    val pointsCount = MutableLiveData(0)
    val trackPointCount: MutableLiveData<Int>
        get() = pointsCount

    val listeners = ArrayList<TrackingListener>()
    private val mapListeners = ArrayList<FeatureTrackingListener>()

    /**
     * A duplicate registration is ignored, so onAttached fires at most once per listener and pairs
     * with the single onDetached that removeListener sends.
     */
    fun registerListener(l: FeatureTrackingListener) {
        if (!mapListeners.contains(l)) {
            mapListeners.add(l)
            l.onAttached()
        }
    }

    fun removeListener(l: FeatureTrackingListener) {
        if (mapListeners.remove(l)) l.onDetached()
    }

    /** Starts tracking into feature, whose points so far end at sequence lastSeq. */
    fun startRecording(layer: FeatureLayer, feature: Feature, lastSeq: Int) {
        selectedLayer = layer
        selectedFeature = feature
        // Suppose the feature's existing points end at seq 4: pointSeq starts at 4 and the service
        // numbers new points after it.
        pointSeq = lastSeq
        points.clear()
        distance = 0.0
        // lastLatLng and lastTime are cleared so no position from an earlier session carries into
        // this one.
        lastLatLng = null
        lastTime = 0L
        pointsCount.postValue(0)
        enabled = true
        // Both loops run over copies of the lists, so a listener can register or remove itself
        // during the callback without breaking the iteration.
        for (l in ArrayList(listeners)) l.showTrackingStarted()
        for (l in ArrayList(mapListeners)) l.onSelectionChanged()
    }

    /** Ends tracking (TrackFeatureRecorderService.onDestroy); the map reloads the finished feature. */
    fun stopRecording() {
        enabled = false
        // Map listeners are told before the layer and feature are cleared, so during
        // onSelectionChanged selectedFeature still names the feature just finished.
        for (l in ArrayList(mapListeners)) l.onSelectionChanged()
        selectedLayer = null
        selectedFeature = null
        points.clear()
        distance = 0.0
        lastLatLng = null
        pointsCount.postValue(0)
        for (l in ArrayList(listeners)) {
            // A listener that throws is only logged, so the others are still told.
            try {
                l.showTrackingStopped()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
