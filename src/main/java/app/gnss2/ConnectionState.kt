/*
 * Maps each state to a colour resource and resolves it against the given context, so the tint
 * follows that context's theme.
 */
package app.gnss2

import android.content.Context
import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import np.com.softwel.swmaps.R

/** State of a GNSS or NTRIP connection. */
enum class ConnectionState {
    NotConnected,
    Connecting,
    Retrying,
    Connected;

    /** Tint for the status icons: plain icon colour, orange while connecting, green when connected. */
    fun tintFor(context: Context): ColorStateList = ColorStateList.valueOf(
        ContextCompat.getColor(
            context, when (this) {
                NotConnected -> R.color.icon_color
                Connecting, Retrying -> R.color.orange_700
                Connected -> R.color.green_700
            }
        )
    )
}
