/*
 * Handles the close and save buttons of CustomCrsSheet. Save reads the form into a CustomTmCrs,
 * checks the name, writes a CrsDefinition row holding the type and JSON, then calls onSaved and
 * dismisses the sheet.
 */
package app.crs.ui

import android.view.View
import android.widget.Toast
import app.database.gnss.AppDatabaseHolder
import app.database.gnss.CrsDefinition
import np.com.softwel.swmaps.R

class CustomCrsClickListener(val sheet: CustomCrsSheet, val action: Int):
    View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            // Action 0 is the close button, and any other value is treated as save.
            0 -> sheet.dismiss()
            else -> {
                val crs = CustomCrsSheet.createCustomCrsFromBinding(sheet.binding)

                // A null crs, which happens when the binding is already gone, makes save do
                // nothing.
                if (crs != null) {
                    val def = crs.crsType
                    val name = crs.name

                    // A blank name shows a toast and leaves the sheet open so the user can fix it.
                    if (name.isBlank()) {
                        Toast.makeText(
                            sheet.requireContext(), R.string.enter_name, Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        val def2 = crs.toJson()
                        // A positive editId overwrites that row, and otherwise a new row is
                        // inserted with id 0.
                        if (sheet.editId > 0) {
                            val item = CrsDefinition(sheet.editId, name, def, def2)
                            AppDatabaseHolder.crsDefDao().update(item)
                        } else {
                            AppDatabaseHolder.crsDefDao().insert(CrsDefinition(0, name, def, def2))
                        }
                        sheet.onSaved.invoke()
                        sheet.dismiss()
                    }
                }
            }
        }
    }
}
