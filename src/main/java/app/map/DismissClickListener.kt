/*
 * A click dismisses the dialog whatever view was clicked.
 */
package app.map

import android.view.View
import androidx.appcompat.app.AlertDialog

/**
 * A dialog button that only closes its dialog (kind 0: the track setting dialog's cancel).
 */
class DismissClickListener(private val dialog: AlertDialog, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
