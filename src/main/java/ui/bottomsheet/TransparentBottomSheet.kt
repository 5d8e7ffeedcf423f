/*
 * Base class for bottom sheets that back press and outside touches cannot dismiss, and that leave
 * the content behind them undimmed. Subclasses cannot override onCreateDialog, which builds the
 * dialog once. behavior is resolved lazily from that dialog, so it must first be read only after
 * the dialog exists.
 */
package ui.bottomsheet

import android.app.Dialog
import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dialogs.DialogShowListener

abstract class TransparentBottomSheet : BottomSheetDialogFragment() {

    /** The sheet dialog's behavior, read once the dialog exists. */
    val behavior by lazy { (dialog as BottomSheetDialog).behavior }

    final override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        dialog.setOnShowListener(DialogShowListener(this, 5))

        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        isCancelable = false

        // Keep the content behind the sheet undimmed
        dialog.window?.setDimAmount(0f)

        return dialog
    }

    fun bottomSheetBehavior(): BottomSheetBehavior<*> {
        return behavior
    }
}
