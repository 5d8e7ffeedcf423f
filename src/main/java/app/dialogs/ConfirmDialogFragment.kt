/*
 * Shows a confirmation dialog whose title, message, button labels and cancelability come from the
 * fragment's arguments bundle. Callers fill that bundle first, through the companion's newInstance
 * extension or one of its static wrappers, and then show the fragment. onCreateDialog reads the
 * bundle and hands the created dialog to a DialogShowListener for when it is shown.
 */
package app.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.export.template.DialogShowListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ConfirmDialogFragment : DialogFragment() {


    /**
     * These bundle keys are shared by the companion writers and onCreateDialog, so both sides must
     * use the same strings.
     */
    val titleKey: String = "Title"
    val messageKey = "Message"
    val positiveKey = "PositiveButton"
    val negativeKey = "NegativeButton"
    val cancelableKey = "Cancelable"


    var onPositive: () -> Unit = {}
    var onNegative: () -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = MaterialAlertDialogBuilder(requireContext())

        dialogBuilder.apply {

            val bundle = requireArguments()
            setTitle(bundle.getString(titleKey))
            setMessage(bundle.getString(messageKey))
            setPositiveButton(bundle.getString(positiveKey), null)
            setNegativeButton(bundle.getString(negativeKey), null)
            // getBoolean returns false when the key is absent, so a bundle without it gives a
            // non-cancelable dialog.
            if(bundle.getBoolean(cancelableKey).not()) {
                setCancelable(false)
                // Inside this block, isCancelable resolves to the fragment's property, which
                // DialogFragment applies to the dialog, so both flags get cleared.
                isCancelable = false
            }
        }
        val dialog = dialogBuilder.create()

        dialog.setOnShowListener(DialogShowListener(dialog, this, 3))

        return dialog
    }


    companion object {
        /**
         * Writes the arguments onto an existing fragment instead of creating one, and returns
         * nothing. Call it before the fragment is shown, because onCreateDialog uses
         * requireArguments.
         */
        fun ConfirmDialogFragment.newInstance(title: String?, message: String?, positiveButtonText: String?, negativeButtonText: String?, isCancelable: Boolean) {

            val bundle = Bundle().apply {
                putString(titleKey, title)
                putString(messageKey, message)
                putString(positiveKey, positiveButtonText)
                putString(negativeKey, negativeButtonText)
                putBoolean(cancelableKey, isCancelable)
            }

            this.arguments = bundle
        }

        /** The same, with the dialog passed first; setContent, setup and configure are this form too. */
        @JvmStatic @JvmName("newInstanceFor")
        fun newInstance(dialog: ConfirmDialogFragment, title: String?, message: String?, positiveButtonText: String?, negativeButtonText: String?, isCancelable: Boolean) =
            dialog.newInstance(title, message, positiveButtonText, negativeButtonText, isCancelable)

        @JvmStatic
        fun setContent(dialog: ConfirmDialogFragment, title: String?, message: String?, positiveButtonText: String?, negativeButtonText: String?, isCancelable: Boolean) =
            dialog.newInstance(title, message, positiveButtonText, negativeButtonText, isCancelable)

        @JvmStatic
        fun setup(dialog: ConfirmDialogFragment, title: String?, message: String?, positiveButtonText: String?, negativeButtonText: String?, isCancelable: Boolean) =
            dialog.newInstance(title, message, positiveButtonText, negativeButtonText, isCancelable)

        @JvmStatic
        fun configure(dialog: ConfirmDialogFragment, title: String?, message: String?, positiveButtonText: String?, negativeButtonText: String?, isCancelable: Boolean) =
            dialog.newInstance(title, message, positiveButtonText, negativeButtonText, isCancelable)
    }

}
