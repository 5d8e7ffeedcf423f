/*
 * Pushes a GNSS fix into the skyplot sidebar, with the kind choosing how. Kind 0 hands the fix to
 * the skyplot and SNR views of the fragment's binding and asks them to redraw. Any other kind
 * formats the fix as newline-separated text covering UTC time, latitude and longitude, projected X
 * and Y, height, speed, fix type, satellite counts, DOP values and accuracies. That text is handed
 * to runOnUiThread rather than set on a view here. Each branch first checks that the fragment
 * still has a binding or a context, so a task that runs late does nothing.
 */
package app.gnss.sidebar

import app.callbacks.LoadingDialogs
import app.callbacks.Prefs
import app.callbacks.UnitFormatter
import app.db.ProjectDatabase
import app.gnss.GnssFix
import app.gnss3.FixType
import crs.UtmAutoCrs
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.ui.gnss.Skyplot
import np.com.softwel.swmaps.ui.gnss.SnrView
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

internal class LocationInfoTask(
    private val fragment: SkyplotSidebarFragment,
    private val location: GnssFix,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val b = fragment.binding
                // The binding is null when the fragment has no view, and the update is then
                // dropped.
                if (b != null) {
                    val satView = b.skyplot
                    satView.currentState = location
                    satView.invalidate()
                    val snr = b.snrView
                    snr.currentState = location
                    snr.requestLayout()
                    snr.invalidate()
                }
            }

            else -> {
                // Without a context the fragment is detached, and getString and requireActivity
                // below could not be used, so the whole text is skipped.
                if (fragment.context != null) {
                    val df = DateFormat.getDateInstance()
                    // Time prints in UTC with milliseconds: a timestamp of 1500 ms after the epoch
                    // gives 00:00:01.500.
                    val tf: DateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
                    val utc = TimeZone.getTimeZone("UTC")
                    df.timeZone = utc
                    tf.timeZone = utc
                    val calendar: Calendar = Calendar.getInstance()
                    // The Calendar holds the fix time as epoch milliseconds, and only its Date is
                    // formatted.
                    calendar.timeInMillis = location.timestamp
                    val n: ProjectDatabase?
                    val llStr = UnitFormatter.formatLatLngPair(
                        location.latitude,
                        location.longitude,
                        true,
                    )
                    // When openProject holds no ProjectDatabase or it has no projection,
                    // projected coordinates use UtmAutoCrs.
                    n =
                        LoadingDialogs.openProject.value as ProjectDatabase?
                    val xyStr = UnitFormatter.formatProjectedPair(
                        location.latitude,
                        location.longitude,
                        n?.projection?.value ?: UtmAutoCrs(),
                    )
                    // Every entry, including the last, ends with a newline.
                    val sb = StringBuilder()
                    sb.append(
                        fragment.getString(
                            R.string.utc_time_1,
                            tf.format(calendar.time),
                        ),
                    ).append('\n')
                        .append(fragment.getString(R.string.lat_1, llStr.first)).append('\n')
                        .append(fragment.getString(R.string.lon_1, llStr.second)).append('\n')
                    // An invalid fix still prints latitude and longitude, but X and Y show a dash;
                    // xyStr is computed either way.
                    if (location.fixType === FixType.Invalid) {
                        sb.append(fragment.getString(R.string.x_1, "-")).append('\n')
                            .append(fragment.getString(R.string.y_1, "-")).append('\n')
                    } else {
                        sb.append(fragment.getString(R.string.x_1, xyStr.first)).append('\n')
                            .append(fragment.getString(R.string.y_1, xyStr.second)).append('\n')
                    }
                    // The preference picks one height line: geoidHeight under the orthometric
                    // label, or altitude under the elevation label.
                    if (Prefs.isLabelOrthoHeight()) {
                        sb.append(
                            fragment.getString(
                                R.string.ortho_ht_1,
                                UnitFormatter.formatAltitude(location.geoidHeight),
                            ),
                        ).append('\n')
                    } else {
                        sb.append(
                            fragment.getString(
                                R.string.elv_1,
                                UnitFormatter.formatAltitude(location.altitude),
                            ),
                        ).append('\n')
                    }

                    // Satellites in view is the size of the satellites list, while satellites in
                    // use comes from a separate count field.
                    sb.append(
                        fragment.getString(R.string.speed_1, UnitFormatter.formatSpeed(location.speed)),
                    ).append('\n')
                        .append(
                            fragment.getString(
                                R.string.fix_1,
                                location.fixType.label,
                            ),
                        ).append('\n').append(
                            fragment.getString(R.string.satellites_in_view_1, location.satellites.size),
                        ).append('\n')
                        .append(
                            fragment.getString(
                                R.string.satellites_in_use_1,
                                location.satellitesInUse,
                            ),
                        ).append('\n')

                    // Each DOP that is zero or negative prints as N/A, so a PDOP of 0.0 shows N/A;
                    // the pdop and s variables are reused for HDOP and VDOP.
                    var pdop = location.pdop
                    var s = "N/A"
                    if (pdop > 0.0)
                        s = UnitFormatter.twoDecimalFormat.format(pdop)
                    sb.append(fragment.getString(R.string.pdop_1, s)).append('\n')

                    pdop = location.hdop
                    s = "N/A"
                    if (pdop > 0.0)
                        s = UnitFormatter.twoDecimalFormat.format(pdop)
                    sb.append(fragment.getString(R.string.hdop_1, s)).append('\n')

                    pdop = location.vdop
                    s = "N/A"
                    if (pdop > 0.0)
                        s = UnitFormatter.twoDecimalFormat.format(pdop)
                    sb.append(fragment.getString(R.string.vdop_1, s)).append('\n')

                    // Accuracies go through formatDistance, while heights above use
                    // formatAltitude.
                    sb.append(
                        fragment.getString(
                            R.string.horz_accuracy_1,
                            UnitFormatter.formatDistance(
                                location.horizontalAccuracy,
                            ),
                        ),
                    ).append('\n')
                        .append(
                            fragment.getString(
                                R.string.vert_accuracy_1,
                                UnitFormatter.formatDistance(
                                    location.verticalAccuracy,
                                ),
                            ),
                        ).append('\n')
                    // The finished builder itself, not a String copy, is passed with the fragment
                    // and code 9 to a DispatchRunnable run on the UI thread.
                    fragment.requireActivity().runOnUiThread(
                        androidx.constraintlayout.motion.widget.DispatchRunnable(9, fragment, sb),
                    )
                }
            }
        }
    }
}
