/*
 * Holds the symbol style used for features whose given field has a given value, and saves it as a
 * new row of layer_style.
 */
package app.data.model

import android.content.ContentValues
import app.db.PointShape
import app.db.ProjectDatabase

/** layer style for a field value */
class LayerStyle (
    val layerId: String,
    val tableName: String,
    val field: String,
    val value: String,
    val pointShape: PointShape,
    val color: Int,
    val fillColor: Int,
    val lineWidth: Int,
    val labelField: String,
    val pngSymbol: ByteArray?)
{
    fun save(project: ProjectDatabase) {
        val o = ContentValues().apply {
            put("layer_id", layerId)
            put("table_name", tableName)
            put("field", field)
            put("value", value)
            put("point_shape", pointShape.dbValue)
            put("color", color)
            put("fill_color", fillColor)
            put("line_width", lineWidth)
            put("label_field", labelField)
        }
        // Plain insert, unlike the insertReplace used by the other models, so each call adds a
        // row.
        project.insert("layer_style", o)
    }

}
