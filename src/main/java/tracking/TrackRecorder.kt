/*
 * Holds the state of a single track recording in one shared object: the flags, the current track,
 * its collected points with a LiveData count, the distance and last position, plus the listeners
 * and a wake lock. stopRecording ends a run. With fewer than two points it deletes what was
 * stored. In every case it then resets the state, notifies the listeners, shows a toast and
 * releases the wake lock.
 */
package tracking

import app.callbacks.requireValue
import android.graphics.Color
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.maps.model.LatLng
import app.callbacks.LoadingDialogs
import app.callbacks.WakeLockHolder
import app.context.ProjectHelper
import app.data.model.Track
import app.data.model.TrackPoint
import app.db.ProjectDatabase
import np.com.softwel.swmaps.R

object TrackRecorder {

    var recording = false
    var paused = false

    var currentTrack: Track? = null
    /**
     * Points of the current run. Their count decides whether stopRecording keeps or deletes the
     * track.
     */
    val points = ArrayList<TrackPoint>()
    val pointCount = MutableLiveData<Int>(0)
    var lastLatLng: LatLng? = null
    var lastTime = 0L
    var distance = 0.0

    /**
     * Each listener gets onRecordingStopped in list order.
     */
    val listeners = ArrayList<TrackRecorderListener>()

    val wakeLock = WakeLockHolder("TrackRecorder")
    var bestAccuracy = -1.0

    /**
     * Reads the TRACK_COLOR preference, returning red if it was never set.
     */
    fun getTrackColor(): Int {
        return ProjectHelper.getPreferences().getInt("TRACK_COLOR", Color.RED)
    }

    fun stopRecording() {
        // Zero or one point counts as cancelled; two or more keep the track.
        val cancelled = points.size < 2

        if (cancelled) {
            // cancelled recording, cleanup
            for (p in points)
                (LoadingDialogs.openProject.value ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase).delete("points", "uuid=?", arrayOf(p.uuid))
            currentTrack?.let {

                it.deletePoints(LoadingDialogs.openProject.value ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase)
            }
        }

        // State is reset before the listeners run, so onRecordingStopped sees recording false and an empty
        // point list.
        recording = false
        paused = false

        currentTrack = null
        distance = 0.0

        points.clear()
        pointCount.postValue(0)

        for (l in listeners) {
            // A listener that throws is only logged; the remaining listeners, the toast and the
            // wake lock release still run.
            try {
                l.onRecordingStopped()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (cancelled)
            Toast.makeText(ProjectHelper.getAppContext(), ProjectHelper.getAppContext().getString(R.string.track_recording_cancelled), Toast.LENGTH_SHORT).show()
        else
            Toast.makeText(ProjectHelper.getAppContext(), ProjectHelper.getAppContext().getString(R.string.track_recorded), Toast.LENGTH_SHORT).show()

        // Released last, after the listeners and the toast.
        wakeLock.release()

    }

}
