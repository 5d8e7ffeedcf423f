/*
 * Lists the tilt compensation states, each carrying the keyword text that it is matched against.
 * textColor maps every state to a colour resolved from the app's resources.
 */
package app.tilt

import android.content.Context
import androidx.core.content.ContextCompat
import np.com.softwel.swmaps.R

/**
 * State of tilt compensation. label is the status keyword of the SLANTSTATUSA record that
 * TiltStatus matches; the sidebar's states (DISABLED ... ON) are kept with the record's ones.
 */
enum class TiltStatus2(val label: String) {
    OFF("OFF"),
    NOT_SUPPORTED("NOT_SUPPORTED"),
    STATIC("STATIC"),
    NO_GNSS_FIX("NO_GNSS_FIX"),
    MOVE_1("MOVE_1"),
    INS_ERROR("INS_ERROR"),
    WAITING("WAITING"),
    DISABLED("DISABLED"),
    VERTICAL("VERTICAL"),
    NO_LOCK("NO_LOCK"),
    ROCK("ROCK"),
    FAST("FAST"),
    ON("ON");

    /** Green once compensation works, the plain label colour when off, orange otherwise. */
    fun textColor(context: Context): Int = ContextCompat.getColor(
        context, when (this) {
            ON -> R.color.green_700
            // Only ON is green. The three inactive states use the label colour, and every other
            // state, for example STATIC or NO_LOCK, is orange.
            OFF, NOT_SUPPORTED, DISABLED -> R.color.label_color
            else -> R.color.orange_700
        }
    )

    companion object {
        // Lists every state in declaration order, from OFF to ON. It is built from entries, so a
        // new constant joins it without further changes.
        val all: List<TiltStatus2> = entries
    }
}
