/*
 * Click handler for the open-project sheet. Action 0 shows a new NewProjectSheet on the parent
 * fragment manager and forwards its result through DispatchFunction1; any other action dismisses
 * the sheet.
 */
package app.projects.ui

import android.view.View
import app.serial.DispatchFunction1

class SheetOpenListener(
    private val sheet: OpenProjectSheet,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                NewProjectSheet()
                    .also { it.onResult = DispatchFunction1(sheet, 25) }
                    .also { it.show(sheet.parentFragmentManager, null) }
            }
            else -> sheet.dismiss()
        }
    }
}
