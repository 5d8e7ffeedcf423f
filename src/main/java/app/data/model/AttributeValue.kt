/*
 * Stores one attribute value of a feature, keyed by feature id and field id, as at most one row of
 * attribute_values. For media types it first deletes the old file from the media directory when
 * the value changes. It then deletes the existing row and inserts the trimmed value only if it is
 * not blank.
 */
package app.data.model

import android.content.ContentValues
import app.db.AttributeType
import app.db.ProjectDatabase
import app.io.deleteFile
import app.geo.GeoUtils
import java.io.File

class AttributeValue (
    val featureId: String,
    val fieldId: String,
    val dataType: AttributeType,
    val value: String
){
    fun save(project: ProjectDatabase){
        val isFileType = dataType.isMedia()
        //if new value is different from old value, delete old file
        if (isFileType) {
            val oldAttribute = GeoUtils.loadAttributeValue(project, featureId, fieldId)
            if (oldAttribute != null && oldAttribute.value != value) {
                deleteFile(File(project.getMediaDir(), oldAttribute.value))
            }
        }
        //create object
        val attr: ContentValues?
        if (value.trim().isEmpty()){
            attr = null
        }else {
            //not null or empty
            attr = ContentValues()
            attr.put("item_id", featureId)
            attr.put("field_id", fieldId)
            attr.put("data_type", dataType.dbValue)
            attr.put("value", value.trim())
        }
        //delete original record
        project.delete("attribute_values", "item_id=? AND field_id=?",
            arrayOf(featureId, fieldId))
        if (attr != null) {
            //add to table
            project.insertReplace("attribute_values", attr)
        }
    }
}
