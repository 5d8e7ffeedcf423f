/*
 * Routes a dialog button press to the fragment's positive or negative handler, then always
 * dismisses the dialog.
 */
package app.dialogs

import android.view.View
import androidx.appcompat.app.AlertDialog

/**
 * A button of ConfirmDialogFragment (wired by DialogShowListener): action 0 runs onPositive, any
 * other action onNegative; the dialog then closes.
 */
class ConfirmButtonListener(
    private val fragment: ConfirmDialogFragment,
    private val dialog: AlertDialog,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Any action other than 0 counts as negative.
        if (action == 0) fragment.onPositive() else fragment.onNegative()
        dialog.dismiss()
    }
}
