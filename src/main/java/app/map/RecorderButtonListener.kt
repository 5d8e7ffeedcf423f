/*
 * Toggles the recorder's shared paused flag, then tells every recorder listener.
 */
package app.map

import android.view.View
import tracking.TrackRecorder

/**
 * The track sidebar's pause button: pauses a running recording or resumes a paused one. The
 * recorder's listeners (the sidebar among them) are told through onStateChanged.
 */
class RecorderButtonListener(private val fragment: TrackRecorderSidebarFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        // With no recording running, the flag is left alone and the sidebar only schedules a
        // refresh.
        if (!TrackRecorder.recording) {
            fragment.scheduleRefresh()
            return
        }
        TrackRecorder.paused = !TrackRecorder.paused
        // A copy is iterated and each listener's failure is logged, so all listeners hear the
        // change.
        for (l in ArrayList(TrackRecorder.listeners)) {
            try {
                l.onStateChanged()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
