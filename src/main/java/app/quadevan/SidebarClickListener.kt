/*
 * Handles two sidebar buttons of FeatureListSidebarFragment. Mode 0 asks the hosting MainActivity
 * to close the sidebar. Any other mode opens a confirmation dialog for deleting every feature of
 * the selected layer.
 */
package app.quadevan

import android.view.View
import app.actions.ConfirmActionCallback
import app.dialogs.ConfirmDialogFragment
import app.dialogs.ConfirmDialogFragment.Companion.newInstance
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R

class SidebarClickListener(private val owner: FeatureListSidebarFragment, private val mode: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                // Nothing happens when the fragment has no listener.
                val host = owner.listener ?: return
                (host as MainActivity).closeSidebarFragment(true)
            }
            else -> {
                // With no layer selected, no dialog opens. Tapping Yes runs ConfirmActionCallback
                // mode 1 on the fragment.
                owner.getSelectedLayer()?.let { layer ->
                    val title = owner.getString(R.string.delete_all_features)
                    val message = owner.getString(R.string.delete_all_features_msg, layer.name)
                    val dialog = ConfirmDialogFragment()
                    dialog.newInstance(title, message, "Yes", "No", true)
                    dialog.onPositive = ConfirmActionCallback(owner, 1)
                    dialog.show(owner.parentFragmentManager, "")
                }
            }
        }
    }
}
