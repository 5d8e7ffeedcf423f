/*
 * Handles the window buttons of the record sidebar, with kind choosing the action. Kinds 1 and 2
 * switch visibility, clickability and background on the shared binding between a minimized record
 * panel and the full sidebar. The fragment's configureButtons undoes what kind 1 does, so a view
 * added to one state must be handled in the other. Kind 0 asks MainActivity to resize the sidebar,
 * then refreshes the maximize icon.
 */
package app.quadevan

import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import databinding.RecordFeatureSidebarBinding
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R

/**
 * Window buttons of the record-feature sidebar. kind 0 toggles the sidebar width, 1 shrinks the
 * sidebar to the record panel over the map, and 2 brings the full sidebar back.
 */
class MaximizeClickListener(
    private val kind: Int,
    private val binding: RecordFeatureSidebarBinding,
    private val owner: RecordFeatureSidebarFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                // The listener is cast to MainActivity. With no listener the width is unchanged,
                // and only the icon is refreshed.
                owner.listener?.let { (it as MainActivity).toggleSidebarWidth() }
                owner.updateMaximizeIcon(binding.btnMaximize)
            }
            1 -> {
                // Without a context the panel colour cannot be resolved, so nothing changes.
                val context = owner.context ?: return
                // The reverse of configureButtons: only the record panel stays, with its own
                // title and window buttons, and the map shows through the rest.
                binding.layoutSidebar.isClickable = false
                binding.layoutRecord.isClickable = true
                binding.txtTitle.visibility = View.GONE
                binding.btnMaximize.visibility = View.GONE
                binding.btnMinimize.visibility = View.GONE
                binding.btnClose.visibility = View.GONE
                // The scroll view is also hidden, and configureButtons shows it again with the
                // layer selection.
                binding.scrollView3.visibility = View.GONE
                binding.lblRecordTitle.visibility = View.VISIBLE
                binding.lblLayerName.visibility = View.VISIBLE
                binding.btnMaximizeRecord.visibility = View.VISIBLE
                binding.btnCloseRecord.visibility = View.VISIBLE
                // A transparent sidebar behind an opaque record panel leaves the map visible
                // around the panel.
                binding.layoutSidebar.setBackgroundColor(Color.TRANSPARENT)
                binding.layoutRecord.setBackgroundColor(ContextCompat.getColor(context, R.color.fragment_bg))
            }
            else -> owner.configureButtons()
        }
    }
}
