package app.instrument

import android.view.View
import dialogs.NewInstrumentDialog

class DialogButtonListener(
    private val sheet: InstrumentModelSheet,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Kind 0 closes the sheet; any other kind opens the dialog for a new model.
        when (kind) {
            0 -> sheet.dialog?.dismiss()
            else -> {
                val dialogAddInstrument = NewInstrumentDialog()
                // Rebuilds the list after a save, so the new model shows up while the sheet stays
                // open.
                dialogAddInstrument.onSaved = { sheet.refreshList() }
                dialogAddInstrument.show(sheet.parentFragmentManager, "")
            }
        }
    }

}
