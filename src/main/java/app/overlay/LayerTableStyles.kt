/*
 * Loads the style rows for one layer table from the open project's layer_style table, sorted by
 * value without regard to case, and wraps each row in a StyleIconRenderer for the table's geometry
 * type. The load runs at construction and again on every `loadStyles` call.
 */
package app.overlay

import app.callbacks.requireValue
import app.callbacks.LoadingDialogs
import app.data.model.ExternalLayer
import app.db.GeometryType
import app.db.ProjectDatabase
import app.geo.GeoUtils
import app.geometry.Geometry
import app.icons.StyleIconRenderer
import app.net.call.FeatureBinding

class LayerTableStyles(
    val layer: ExternalLayer,
    val tableName: String,
    val geomType: GeometryType,
    var enabled: Boolean,
) {
    val styleList = ArrayList<Geometry>()
    var styleBuffer = FeatureBinding(9)
    var styles = ArrayList<StyleIconRenderer>()

    init {
        loadStyles()
    }

    /**
     * With no loaded styles, builds a style for this layer and table, saves it to the project and
     * returns it without adding it to `styles`. Otherwise returns the first style with non-blank
     * label text, or the first style.
     */
    fun getStyle(): StyleIconRenderer {
        if (styles.isEmpty()) {
            val style =  StyleIconRenderer ()
            style.geomType = geomType
            val manager = LoadingDialogs.openProject.value
            style.buildStyle(layer.uuid, tableName)
                .save(
                    manager ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase
                )
            return style
        }
        return styles.firstOrNull { it.labelText.isNotBlank() } ?: styles.first ()
    }

    fun loadStyles() {
        val manager = LoadingDialogs.openProject.value
            ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase
        // Layer uuid and table name are bound as query arguments rather than placed in the SQL
        // text.
        val projection = arrayOf(layer.uuid, tableName)
        val list = GeoUtils.readLayerList(
            manager.rawQueryWithArgs(
                "SELECT * FROM layer_style WHERE layer_id=? AND table_name=? ORDER BY value COLLATE NOCASE ASC",
                projection
            )
        )
        val mapped = ArrayList<StyleIconRenderer>(list.size)
        for (entry in list) {
            mapped.add(
                StyleIconRenderer (
                    entry,
                    geomType
                )
            )
        }
        // Assigns a new list rather than filling the old one, so a reference taken earlier keeps
        // its previous contents.
        styles = ArrayList(mapped)
    }
}
