/*
 * Updates the NTRIP sidebar on the UI thread. Mode 0 shows a connection-failed toast, and any
 * other mode rewrites the status, data rate and base station labels from GnssManager and
 * RtcmParser. Both modes first check that the fragment still has a context, and the label refresh
 * also needs a binding and reads the fragment's adapter. The base station text is rebuilt on each
 * run, and the label's line count is set from its newline count.
 */
package app.gnss.sidebar

import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import app.callbacks.UnitFormatter
import app.gnss.GnssManager
import app.gnss4.RtcmParser
import np.com.softwel.swmaps.R

internal class NtripUiTask(
    private val fragment: NtripSidebarFragment,
    private val mode: Int,
) : Runnable {

    override fun run() {
        when (mode) {
            // No context means the fragment is detached, so no toast is shown.
            0 -> fragment.context?.let { ctx ->
                Toast.makeText(
                    ctx,
                    R.string.connection_failed,
                    Toast.LENGTH_SHORT,
                ).show()
            }
            else -> {
                if (fragment.context != null) {
                    // This return leaves run, so a fragment without a view gets no update.
                    val b = fragment.binding ?: return
                    val lblNtripBaseInfo = b.btnSave as TextView
                    val lblNtripDataRate = b.lstOptions as TextView
                    val lblNtripStatus = b.optionsView as TextView

                    // While connected, the adapter is marked not editable and the list is
                    // disabled.
                    fragment.adapter.editable = !GnssManager.isSecondaryConnected()
                    (b.spnAttrType as ListView).isEnabled = !GnssManager.isSecondaryConnected()

                    if (!GnssManager.isSecondaryConnected()) {
                        lblNtripStatus.setText(R.string.not_connected)
                        lblNtripDataRate.text = ""
                    } else {
                        lblNtripStatus.setText(R.string.connected)
                        // A null data rate is shown as 0.
                        lblNtripDataRate.text =
                            fragment.getString(R.string.data_rate_1, GnssManager.correctionDataRate.value ?: 0)
                    }

                    val baseInfo = StringBuilder()
                    // Base details appear only when connected with both a base position and an
                    // antenna known; otherwise the label is set to an empty string.
                    if (GnssManager.isSecondaryConnected()) {
                        val pos = RtcmParser.position.value
                        if (pos != null) {
                            val ant = RtcmParser.currentAntenna.value
                            if (ant != null) {
                                baseInfo.append(
                                    fragment.getString(R.string.base_antenna_label_1, ant.name),
                                ).append('\n')

                                val upM = ant.u

                                baseInfo.append(
                                    fragment.getString(R.string.dz_1mm, upM),
                                ).append('\n')

                                // Position lines need both coordinates non-zero, so a base at
                                // exactly 0.0 latitude prints no position.
                                if (pos.latitude != 0.0 && pos.longitude != 0.0) {
                                    val latlng = UnitFormatter.formatLatLngPair(
                                        pos.latitude,
                                        pos.longitude,
                                        true,
                                    )

                                    baseInfo.append(
                                        fragment.getString(
                                            R.string.base_latitude_1,
                                            latlng.first,
                                        ),
                                    ).append('\n')
                                        .append(
                                            fragment.getString(
                                                R.string.base_longitude_1,
                                                latlng.second,
                                            ),
                                        ).append('\n')
                                        .append(
                                            fragment.getString(
                                                R.string.base_elevation_1,
                                                UnitFormatter.formatAltitude(pos.height),
                                            ),
                                        ).append('\n')
                                }

                                // An antenna height of exactly 0.0 is left out.
                                if (pos.antennaHeight != 0.0) {
                                    baseInfo.append(
                                        fragment.getString(
                                            R.string.base_antenna_ht_1,
                                            UnitFormatter.formatAltitude(pos.antennaHeight),
                                        ),
                                    ).append('\n')
                                }

                                // A null flag counts as not applied.
                                if (RtcmParser.applyBaseAntennaOffset.value == true) {
                                    baseInfo.append(
                                        fragment.getString(R.string.antenna_offset_applied),
                                    ).append('\n')
                                } else {
                                    baseInfo.append(
                                        fragment.getString(R.string.antenna_offset_not_applied),
                                    ).append('\n')
                                }
                            }
                        }
                    }

                    lblNtripBaseInfo.text = baseInfo.toString()

                    // Count the line breaks so the label shows every line
                    var endIndex = -1
                    var count = 0
                    // The first search starts from -1, which indexOf treats as 0. Each hit moves
                    // endIndex just past the newline found, and a miss makes it 0 and ends the
                    // loop. For the text a, newline, b, newline it finds indices 1 and 3, so count
                    // is 2 and setLines gets 3; empty text gives setLines(1).
                    while ((baseInfo.indexOf('\n', endIndex) + 1).also { endIndex = it } > 0)
                        count++

                    lblNtripBaseInfo.setLines(count + 1)
                }
            }
        }
    }
}
