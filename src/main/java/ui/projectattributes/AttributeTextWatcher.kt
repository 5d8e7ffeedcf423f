/*
 * Copies typed text into one of three targets, chosen by action; only onTextChanged does any work.
 * Action 0 writes to a project AttributeRow and flags its ProjectAttributesFragment as unsaved.
 * Action 1 records the edited attribute name on a FeatureEditSheet and converts the text by column
 * type. Any other action writes to a FormField and sets the AttributeListFragment's saved flag.
 */
package ui.projectattributes

import android.text.Editable
import android.text.TextWatcher
import app.db.AttributeDataType
import app.db.AttributeType
import app.featureedit.FeatureEditSheet
import form.FormField
import app.map4.ColumnType
import app.quadevan.AttributeListFragment
import app.rows.AttributeRow
import model.Attribute

class AttributeTextWatcher(val action: Int, val target: Any, val owner: Any) : TextWatcher {
    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        when (action) {
            0 -> { // Project Attributes
                val projAttr = target as AttributeRow
                // Option rows get their value from the spinner, so text changes are ignored for
                // them.
                if (projAttr.dataType != AttributeDataType.Options) {
                    projAttr.currentValue = p0?.toString() ?: ""
                    (owner as ProjectAttributesFragment).hasUnsavedChanges = true
                }
            }
            1 -> { // Edit Feature
                val editedNames = (target as FeatureEditSheet).attributeValues
                val attribute = owner as Attribute
                editedNames.add(attribute.name)
                // Unparsable numbers fall back to zero: "12a" becomes 0 for INTEGER, and ""
                // becomes 0.0 for REAL.
                if (attribute.dataType == ColumnType.TEXT) attribute.value = p0?.toString() ?: ""
                else if (attribute.dataType == ColumnType.REAL) attribute.value = p0?.toString()?.toDoubleOrNull() ?: 0.0
                else if (attribute.dataType == ColumnType.INTEGER) attribute.value = p0?.toString()?.toIntOrNull() ?: 0
            }
            else -> { // Record Feature
                val field = target as FormField
                val type = field.dataType
                // Other field types are left untouched here.
                if (type == AttributeType.Text || type == AttributeType.Numeric) {
                    field.currentValue = p0?.toString() ?: ""
                    (owner as AttributeListFragment).saved = true
                }
            }
        }
    }

    override fun afterTextChanged(p0: Editable?) {}
}
