/*
 * Shows a yes/no confirmation with the delete-instrument strings when the view is clicked, and
 * attaches a DeleteInstrumentAction for this position, adapter and device as the positive handler,
 * so deletion runs only after the user confirms.
 */
package adapters

import actions.DeleteInstrumentAction
import android.view.View
import androidx.fragment.app.FragmentActivity
import app.dialogs.ConfirmDialogFragment
import app.instrument.GnssModelListItem
import np.com.softwel.swmaps.R

class DeleteInstrumentListener(val position: Int, val dialog: MixedItemAdapter, val device: GnssModelListItem): View.OnClickListener {

    override fun onClick(v: View) {
        // The adapter's context must be a FragmentActivity, because its supportFragmentManager
        // shows the dialog; any other context fails this cast.
        val context = dialog.context as FragmentActivity
        val messageDialog = ConfirmDialogFragment()
        with(ConfirmDialogFragment) {
            messageDialog.newInstance(
                context.getString(R.string.delete_instrument),
                context.getString(R.string.are_you_sure),
                context.getString(R.string.yes),
                context.getString(R.string.no),
                true
            )
        }
        messageDialog.onPositive = DeleteInstrumentAction(position, dialog, device)
        messageDialog.show(context.supportFragmentManager, "")
    }
}
