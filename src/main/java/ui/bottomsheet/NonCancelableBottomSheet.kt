package ui.bottomsheet

import android.app.Dialog
import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dialogs.DialogShowListener

/**
 * A base class for bottom sheets that cannot be canceled by user interaction.
 */
abstract class NonCancelableBottomSheet : BottomSheetDialogFragment() {

    /**
     * Not read anywhere in this class.
     */
    val peekHeight = 60f

    /** The sheet dialog's behavior, read once the dialog exists. */
    val behavior by lazy { (dialog as BottomSheetDialog).behavior }

    /**
     * Creates the dialog for this bottom sheet.
     * Overrides onCreateDialog to set various properties of the dialog.
     *
     * @param savedInstanceState The saved instance state.
     * @return The created dialog.
     */
    final override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        dialog.setOnShowListener(DialogShowListener(this, 4))

        // Prevent canceling via touch outside or back button press.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // The fragment flag is set as well as the dialog's, because DialogFragment applies its own
        // cancelable flag to the dialog and would otherwise undo the two calls above.
        isCancelable = false

        return dialog
    }
}
