/*
 * Writes one GNSS status label, chosen by kind, each time it is invoked with a new value. Kind 0
 * shows the data rate passed in as the value. Kinds 1 and 2 ignore the value and read the current
 * recorder status. Any other kind treats the value as a battery level and hides the label when
 * that level is negative.
 */
package app.gnss.sidebar

import android.view.View
import app.ui.binding.GnssStatusSidebarBinding
import data.recording.FileRecorder
import np.com.softwel.swmaps.R

class StatusTextUpdater(
    val binding: GnssStatusSidebarBinding,
    val fragment: GnssStatusSidebarFragment,
    val kind: Int
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val currentDataRate = (value as Int)
                binding.lblDataRate.text =
                    fragment.getString(R.string.data_rate_1, currentDataRate)
            }
            1 -> {
                // The !! requires FileRecorder.status to hold a value, or it throws
                // NullPointerException; the status text and the formatBytes() text are joined with
                // no separator before being placed into the string resource.
                val fileSize = FileRecorder.status.value!!.toString() + FileRecorder.formatBytes()
                binding.lblLogStatus.text = fragment.getString(R.string.log_1, fileSize)
            }
            2 -> {
                val fileSize = FileRecorder.status.value!!.toString() + FileRecorder.formatBytes()
                binding.lblLogStatus.text = fragment.getString(R.string.log_1, fileSize)
            }
            else -> {
                val batteryLevel = value as Int
                // A negative level, such as -1, hides the label; any level of 0 or more shows it,
                // so a reading of 0 is still displayed.
                if (batteryLevel < 0) {
                    binding.lblBatteryStatus.visibility = View.GONE
                } else {
                    binding.lblBatteryStatus.visibility = View.VISIBLE
                    binding.lblBatteryStatus.text =
                        fragment.getString(R.string.battery_, batteryLevel)
                }
            }
        }
    }
}
