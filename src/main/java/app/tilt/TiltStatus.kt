/*
 * Holds the latest tilt-compensation report and maps its text label to a TiltStatus2 state and a
 * localized status string. While tilt compensation is disabled in GnssManager, the state is OFF
 * whatever the label says.
 */
package app.tilt

import android.content.Context
import app.gnss.GnssManager
import np.com.softwel.swmaps.R

class TiltStatus {
    var timestamp : Long = 0
    var label : String = "WAITING"
    var percent : Int = 0
    var count : Int = 0

    val tiltState : TiltStatus2
        get() {
            if (!GnssManager.isTiltCompEnabled()) {
                return TiltStatus2.OFF
            }
            // Labels are matched case-insensitively, and an unknown label falls back to WAITING,
            // which is shown as OK.
            return TiltStatus2.all.find { it.label.equals(label,true) } ?: TiltStatus2.WAITING
        }

    fun getStatusText(context: Context) : String {
        return when (tiltState) {
            TiltStatus2.OFF, TiltStatus2.DISABLED -> context.getString(R.string.tilt_status_off)
            TiltStatus2.NOT_SUPPORTED -> context.getString(R.string.tilt_status_off)
            TiltStatus2.STATIC, TiltStatus2.VERTICAL ->  context.getString(R.string.tilt_status_static)
            TiltStatus2.NO_GNSS_FIX, TiltStatus2.NO_LOCK ->  context.getString(R.string.tilt_status_no_fix)
            // Only these moving states include percent in their text; for example, percent 40
            // passes "40%".
            TiltStatus2.MOVE_1, TiltStatus2.ROCK, TiltStatus2.FAST ->  context.getString(R.string.tilt_status_move_1,"${percent}%")
            TiltStatus2.INS_ERROR ->  context.getString(R.string.tilt_status_ins_err)
            TiltStatus2.WAITING, TiltStatus2.ON ->  context.getString(R.string.tilt_status_ok)
        }
    }
}
