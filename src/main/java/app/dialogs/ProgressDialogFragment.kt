/*
 * Builds a non-cancelable progress dialog from the "title" and "message" arguments. The message
 * goes into the layout's label, and the layout, which must also contain a progress bar, becomes
 * the dialog body.
 */
package app.dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBindings
import app.codec.TypedWrapper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import np.com.softwel.swmaps.R

class ProgressDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws when no bundle was set; a missing key only yields a null title
        // or message.
        val title = requireArguments().getString("title")
        val message = requireArguments().getString("message")
        val contentView = requireActivity().layoutInflater.inflate(R.layout.dialog_progress, null, false)
        // id of the first required child view that is missing
        var missingId = R.id.lblMessage
        val lblMessageView = ViewBindings.findChildViewById<TextView>(contentView, R.id.lblMessage)
        if (lblMessageView != null) {
            missingId = R.id.progressBar
            // The progress bar is only checked for presence; nothing here updates it.
            if (ViewBindings.findChildViewById<ProgressBar>(contentView, R.id.progressBar) != null) {
                val lblMessage = contentView as ConstraintLayout
                val wrapper = TypedWrapper(lblMessage, lblMessageView)
                lblMessageView.text = message
                this.isCancelable = false
                val dialogBuilder = MaterialAlertDialogBuilder(requireContext()).apply {
                    setTitle(title)
                    setView(lblMessage)
                    setCancelable(false)
                }
                this.isCancelable = false
                val dialog = dialogBuilder.create()
                // Back press and outside touches are both turned off, so neither one closes the
                // dialog.
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                return dialog
            }
        }
        val resourceName = contentView.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }
}
