/*
 * Holds one attribute field definition of a layer, splits its stored choice list for display, and
 * writes the field as a row of attribute_fields, replacing any row with the same key.
 */
package app.data.model

import android.content.ContentValues
import app.db.AttributeType
import app.db.ProjectDatabase

class AttributeField (
    var uuid: String,
    var layerId: String,
    val fieldName: String,
    val dataType: AttributeType,
    val fieldChoices: String?,
    var seq: Int
){
    /**
     * Splits on "||", so "a||b" gives [a, b]; null gives an empty list, while an empty string
     * gives a list with one empty entry.
     */
    fun getChoices(): List<String> {
        return if (fieldChoices != null){
            fieldChoices.split("||")
        }else{
            emptyList()
        }
    }

    override fun toString(): String {
        return fieldName
    }

    fun save(project: ProjectDatabase) {
        val layer = toContentValues()
        project.insertReplace("attribute_fields", layer)
    }

    fun toContentValues(): ContentValues {
        val o = ContentValues()
        o.put("uuid", uuid)
        o.put("layer_id", layerId)
        o.put("field_name", fieldName)
        o.put("data_type", dataType.dbValue)
        o.put("field_choices", fieldChoices)
        o.put("seq", seq)
        return o
    }
}
