/*
 * Describes an external map layer source and saves it as one row of external_layers, replacing a
 * row with the same key, with booleans stored as 1 or 0.
 */
package app.data.model

import android.content.ContentValues
import app.db.LayerType
import app.db.ProjectDatabase

class ExternalLayer (
    val uuid: String,
    var name: String,
    val sourceType: LayerType,
    var fullPath: String,
    var zIndex: Int,
    var active: Boolean,
    var wmsLayerName: String,
    var gpkgLayers: String,
    var cache: Boolean
) {
    /**
     * Builds a new layer that starts active with an empty gpkg layer list; the wms name defaults
     * to empty and caching to off.
     */
    constructor(uuid: String, name: String, sourceType: LayerType, fullPath: String,
                zIndex: Int, wmsName: String="", cache: Boolean=false):
            this(uuid, name, sourceType, fullPath, zIndex, true, wmsName, "", cache
            )

    fun toContentValues(): ContentValues {
        val o = ContentValues()
        o.put("uuid", uuid)
        o.put("name", name)
        o.put("source_type", sourceType.dbValue)
        o.put("full_path", fullPath)
        o.put("z_index", zIndex)
        o.put("active", if (active) 1 else 0)
        o.put("wms_layer_name", wmsLayerName)
        o.put("gpkg_layers", gpkgLayers)
        o.put("cache", if (cache) 1 else 0)
        return o
    }

    fun save(project: ProjectDatabase) {
        val layer = toContentValues()
        project.insertReplace("external_layers", layer)
    }
}
