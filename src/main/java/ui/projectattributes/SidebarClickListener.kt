/*
 * Handles clicks on the project attribute sidebar's header buttons, with the action fixed when the
 * listener is built. Action 0 closes, asking for confirmation when there are unsaved changes.
 * Action 1 toggles the sidebar width, action 2 opens the attribute editor, and any other value
 * validates and saves. A save checks each row against its definition and redraws the rows to show
 * any messages. Only when every check passes does it replace the whole project_attributes table in
 * one transaction.
 */
package ui.projectattributes

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.attributes2.AttributeEditorFragment
import app.callbacks.LoadingDialogs
import app.data.model.FieldDefinition
import app.db.AttributeDataType
import app.db.ProjectDatabase
import app.dialogs.ConfirmDialogFragment
import app.serial.DispatchFunction0
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R

class SidebarClickListener(val f: ProjectAttributesFragment, val action: Int) :
    View.OnClickListener {
    override fun onClick(p0: View?) {
        when (action) {
            0 -> { // Close
                // With unsaved edits, the close goes through a confirm dialog whose positive
                // action is handed to DispatchFunction0; otherwise the sidebar closes at once.
                if (f.hasUnsavedChanges) {
                    val context = f.requireContext()
                    val dialog = ConfirmDialogFragment()
                    val negativeButtonText = context.getString(R.string.no)
                    val title = context.getString(R.string.project_attributes)
                    val message = context.getString(R.string.close_without_saving_changes)
                    ConfirmDialogFragment.setup(
                        dialog,
                        title,
                        message,
                        context.getString(R.string.yes),
                        negativeButtonText,
                        true
                    )
                    dialog.onPositive = DispatchFunction0(f, 26)
                    dialog.show(f.parentFragmentManager, "")
                } else {
                    val listener = f.listener
                    // A null listener makes the click do nothing.
                    if (listener != null) (listener as MainActivity).closeSidebarFragment(true)
                }
            }
            1 -> { // Resize
                val listener = f.listener
                if (listener != null) (listener as MainActivity).toggleSidebarWidth()
            }
            2 -> { // Add

                // The editor gets an empty attrName and reports its result through
                // AttributeCallback action 0, which appends it to f.attributes.
                val b1 = AttributeEditorFragment().apply {
                    arguments = Bundle().apply {
                        putString("attrName", "")
                    }
                    onAttributeAdded = AttributeCallback(f, 0)
                }
                b1.show(f.parentFragmentManager, b1.tag)
            }
            else -> { // Save

                val attributeMap = f.attributeRows
                val db = LoadingDialogs.openProject.value as ProjectDatabase?
                if (db == null) return

                val attributes = f.attributes
                // Clear old messages and validate the entered values against the definitions
                var validationFailed = 0
                for (def in attributes) {
                    // Rows are matched to definitions by exact name, and a definition without a
                    // row is skipped.
                    val r = attributeMap.find { it.name == def.name } ?: continue
                    // Old messages are cleared first, so a row that now passes shows nothing.
                    r.validation = ""
                    if (def.required && r.currentValue.isBlank()) {
                        r.validation = f.getString(R.string.field_is_required)
                        validationFailed++
                    }
                    val len = def.length
                    // Length applies only to non-option types and only when positive: with length
                    // 5, "abcdef" (6 characters) fails, and length 0 means no limit. A row failing
                    // both checks counts twice and keeps the length message.
                    if (def.dataType != AttributeDataType.Options && r.currentValue.length > len && len > 0) {
                        r.validation = f.getString(R.string.max_x_characters, len)
                        validationFailed++
                    }
                }
                // Any single failure blocks the whole save.
                val success = (validationFailed == 0)

                // Redraw the rows to show the validation messages
                f.binding?.run {
                    (externalLayerIds as LinearLayout).removeAllViews()
                    // Rows are redrawn from the existing row objects rather than through
                    // reloadAttributes, so typed values and the new messages are both kept.
                    attributeMap.forEach { attr ->
                        f.addAttributeRow(attr)
                    }
                    (attributeFieldIds as TextView).visibility =
                        if (attributeMap.isEmpty()) View.VISIBLE else View.GONE
                }
                if (!success) {
                    Toast.makeText(
                        f.requireContext(),
                        f.getString(R.string.validation_failed),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Save to database
                    val defs = attributeMap.map {
                        // Each row's current value is stored as the definition's value, and its
                        // choices are copied into a new list.
                        FieldDefinition(
                            it.name,
                            it.currentValue,
                            it.dataType,
                            it.choices.toMutableList(),
                            it.required,
                            it.length
                        )
                    }
                    var saved = true
                    // The delete and the inserts share one transaction: an exception skips
                    // setTransactionSuccessful and clears saved, and finally always ends the
                    // transaction.
                    db.beginTransaction()
                    try {
                        db.execute("DELETE FROM project_attributes;", null)
                        for (attr in defs) {
                            db.insertReplace(
                                "project_attributes",
                                attr.toContentValues()
                            )
                        }
                        db.setTransactionSuccessful()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        saved = false
                    } finally {
                        db.endTransaction()
                    }
                    if (saved) Toast.makeText(
                        f.requireContext(),
                        f.getString(R.string.attributes_saved),
                        Toast.LENGTH_SHORT
                    ).show()
                    else
                        Toast.makeText(
                            f.requireContext(),
                            f.getString(R.string.error_saving_attributes),
                            Toast.LENGTH_SHORT
                        ).show()

                    // A failed save leaves the sidebar marked as changed, so canClose and the
                    // close button keep warning.
                    f.hasUnsavedChanges = !saved
                }
            }
        }
    }
}
