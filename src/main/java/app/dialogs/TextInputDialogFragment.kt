/*
 * Shows a text-entry dialog set up from its arguments bundle: title, optional message label, hint,
 * initial text and button labels. onCreateDialog builds the view. onStart, after the buttons
 * exist, replaces their click handlers so the dialog closes through them, and the confirm handler
 * passes the typed text to onTextConfirmed.
 */
package app.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import np.com.softwel.swmaps.R

class TextInputDialogFragment : DialogFragment() {
    var inputView: EditText? = null
    /**
     * Set by the caller before showing; it receives the field's text when the positive button is
     * pressed.
     */
    var onTextConfirmed: (String) -> Unit = {}
    val onTextCancelled = { }

    val onDismissCallback: () -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = MaterialAlertDialogBuilder(requireContext())
        dialogBuilder.apply {
            setTitle(requireArguments().getString("title"))
        }
        val contentView = requireActivity().layoutInflater.inflate(R.layout.dialog_text_input, null, false)

        inputView = contentView.findViewById(R.id.input)
        // An empty message string leaves the label as inflated. A missing message is null, passes
        // this check and clears the label.
        if (requireArgs().getString("message") != "")
            contentView.findViewById<TextView>(R.id.label).apply { text = requireArgs().getString("message") }
        contentView.findViewById<TextInputLayout>(R.id.inputLayout).apply { hint = requireArgs().getString("hint") }


        inputView?.setText(requireArgs().getString("text"))

        dialogBuilder.setView(contentView)

        dialogBuilder.setPositiveButton(requireArgs().getString("positive_button"), null)
        // The negative button is added only when a label was supplied.
        if (requireArgs().getString("negative_button") != null)
            dialogBuilder.setNegativeButton(requireArgs().getString("negative_button"), null)
        val dialog = dialogBuilder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        isCancelable=false
        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        onDismissCallback()
        super.onDismiss(dialog)
    }

    override fun onStart() {
        super.onStart()
        val current = dialog
        if (current != null) {
            // Overrides the false set in onCreateDialog; a missing "cancel_on_touch" key reads as
            // false.
            current.setCanceledOnTouchOutside(requireArgs().getBoolean("cancel_on_touch"))
            val d = current as AlertDialog
            val positiveButton = d.getButton(Dialog.BUTTON_POSITIVE)
            val negativeButton = d.getButton(Dialog.BUTTON_NEGATIVE)
            positiveButton.setOnClickListener {
                val text = inputView?.text
                // Both handlers act only when inputView is non-null, that is, when the layout had
                // an R.id.input view.
                if (text != null) {
                    onTextConfirmed(text.toString())
                    onDismissCallback()
                    dismiss()
                }
            }
            negativeButton.setOnClickListener {
                val text = inputView?.text
                if (text != null) {
                    onTextCancelled()
                    onDismissCallback()
                    dismiss()
                }
            }
        }
    }

    fun requireArgs(): Bundle {
        return requireArguments()
    }
}
