package app.data.model

import android.content.ContentValues
import app.db.GeometryType
import app.db.PointShape
import app.db.ProjectDatabase

/**
 * id is -1 for a layer built with the secondary constructor, which also sets an empty groupName
 * and no pngSymbol. id is never written by toContentValues.
 */
class FeatureLayer(
    val id: Long,
    /** Unique identifier. */
    val uuid: String,

    /** layer name */
    var name: String,

    /** group name (empty string if not part of a group) */
    val groupName: String,

    /** geometry type of layer */
    val geometryType: GeometryType,

    /** symbol to use for Point rendering */
    var pointSymbol: PointShape,

    /** ARGB color for line or polygon outlines */
    var color: Int,

    /** ARGB color for polygon fill */
    var fillColor: Int,

    /** width of lines or polygon outlines */
    var lineWidth: Int,

    /** field id of the label field */
    var labelFieldId: String,
    var active: Boolean,

    val drawn: Boolean,
    var pngSymbol: ByteArray?,
    /** Z-order when drawing on map */
    var zIndex: Int,
) {
    /** constructor when adding a new layer */
    constructor(uuid: String, name: String, geomType: GeometryType, pointShape: PointShape,
                color: Int, fillColor: Int, lineWidth: Int, labelFieldId: String, active: Boolean,
                drawn: Boolean, zIndex: Int) :
        this(-1L, uuid, name, "", geomType, pointShape, color, fillColor, lineWidth,
            labelFieldId, active, drawn, null, zIndex
            )

    /** write layer symbol info to layer database record */
    fun save(project: ProjectDatabase) {
        // Saving the same uuid again goes through insertReplace, which is given the full set of
        // columns.
        val layerOut = toContentValues()
        project.insertReplace("feature_layers", layerOut)
    }

    fun toContentValues(): ContentValues {
        val o = ContentValues()
        o.put("uuid", uuid)
        o.put("name", name)
        o.put("group_name", groupName)
        o.put("geom_type", geometryType.dbValue)
        o.put("point_symbol", pointSymbol.dbValue)
        // Colors are packed ARGB ints with alpha in the top byte. Example: 0x80FF0000 is
        // half-transparent red.
        o.put("color", color)
        o.put("fill_color", fillColor)
        o.put("line_width", lineWidth)
        o.put("label_field_id", labelFieldId)
        // Booleans are stored as 1 or 0. A null pngSymbol is written as a null column value.
        o.put("active", if (active) 1 else 0)
        o.put("drawn", if (drawn) 1 else 0)
        o.put("z_index", zIndex)
        o.put("png_symbol", pngSymbol)
        return o
    }
} //end FeatureLayer class
