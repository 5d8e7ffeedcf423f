/*
 * Wraps one field definition for editing: the read-only properties read through to the definition
 * on every access, while the edited value and the validation text live only in this row.
 */
package app.rows

import app.data.model.FieldDefinition

/**
 * One row of the project attributes sidebar: the definition it shows, the value being edited and
 * the validation message under it (blank when none). Saving writes the rows back as definitions.
 */
class AttributeRow(val field: FieldDefinition) {
    val name get() = field.name
    val dataType get() = field.dataType
    val choices get() = field.fieldChoices
    val required get() = field.required
    val length get() = field.length

    /**
     * Starts as the definition's value; assigning it later does not change field.value.
     */
    var currentValue: String = field.value
    var validation: String = ""
}
