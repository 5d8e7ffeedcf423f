/*
 * Click handler for the project dialog's buttons. Action 0 shows an OpenProjectSheet and any other
 * value shows a NewProjectSheet. Each sheet receives the alert dialog so that its callback can act
 * on it.
 */
package dialog

import android.view.View
import androidx.appcompat.app.AlertDialog
import app.actions.ActionCallback
import app.gnss.sidebar.ActionDispatcher
import app.projects.ui.NewProjectSheet
import app.projects.ui.OpenProjectSheet

class DialogClickListener(
    val fragment: OpenProjectDialog,
    val dialog: AlertDialog,
    val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0-> {
                // Inside apply, this is the sheet, so the labelled this reaches the listener's
                // dialog. requireActivity below throws if the fragment has been detached.
                OpenProjectSheet().apply {
                    onDismissCallback = ActionCallback(10, this, this@DialogClickListener.dialog)
                }.show(fragment.requireActivity().supportFragmentManager, null)
            }
            else-> {
                NewProjectSheet().apply {
                    onResult = { ActionDispatcher(11, this, this@DialogClickListener.dialog)(it) }
                }.show(fragment.requireActivity().supportFragmentManager, null)
            }
        }
    }
}
