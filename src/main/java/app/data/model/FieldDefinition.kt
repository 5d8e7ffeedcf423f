/*
 * Describes a field with its default value, type, choices, required flag and length, and turns it
 * into column values with the flag stored as 1 or 0.
 */
package app.data.model

import android.content.ContentValues
import app.db.AttributeDataType

class FieldDefinition (
    val name: String,
    val value: String = "",
    val dataType: AttributeDataType = AttributeDataType.Text,
    var fieldChoices: List<String> = arrayListOf(),
    val required: Boolean = false,
    /** maximum field length */
    val length: Int = 0
) {
    fun toContentValues(): ContentValues {
        val o = ContentValues()
        o.put("attr", name)
        o.put("value", value)
        o.put("data_type", dataType.dbValue)
        // Uses the same separator that AttributeField.getChoices splits on; an empty list stores
        // an empty string.
        val choices = fieldChoices.joinToString("||")
        o.put("field_choices", choices)  //separator for choice list
        o.put("required_field", if (required) 1 else 0)
        o.put("field_length", length)
        return o
    }
}
