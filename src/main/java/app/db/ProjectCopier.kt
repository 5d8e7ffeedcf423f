/*
 * Moves an older project database, read through a ProjectStore, into a ProjectDatabase, and also
 * acts as a view binding for an attribute row. On the copy path, copyProject runs the table
 * copiers in a fixed order inside one transaction on the target. Each copier walks every row of
 * one source table with a cursor and inserts a mapped row into the target. HashMaps held in the
 * Any-typed fields carry identifiers from one step to the next, so steps that read a map must run
 * after the step that fills it. On the binding path, inflate fills the same fields with views
 * instead.
 */
package app.db

import android.content.ContentValues
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding
import androidx.viewbinding.ViewBindings
import app.io.getDoubleColumn
import app.io.getIntColumn
import app.io.getLongColumn
import app.io.getStringColumn
import java.util.UUID
import kotlin.math.absoluteValue
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.libs.ui.NonScrollListView

// Kind 0 copies an old project database into a new one; the other kinds hold view bindings
// (kind 3 is the row_item_attribute layout).
@Suppress("UNCHECKED_CAST")
class ProjectCopier : ViewBinding {
    /**
     * Sets how the Any-typed fields are read. For 0 they hold the target, the source and the id
     * maps. Otherwise they hold views, and getRoot casts db to LinearLayout for 3 and to
     * ConstraintLayout for any other value.
     */
    @JvmField val kind: Int
    /**
     * Every user casts this to the type it expects for the current kind, so a field holding the
     * wrong type throws ClassCastException at that cast.
     */
    @JvmField val db: Any
    @JvmField val store: Any
    /**
     * For kind 0, maps each data layer name to the UUID made in copyDataLayers.
     * copyAttributeFields, copyPoints and copyPolylines read it to fill layer_id, and a name with
     * no entry gives a null layer_id.
     */
    @JvmField val layerIds: Any
    /**
     * For kind 0, maps each old integer point id to the point's UUID. copyPoints fills it, and the
     * UUID is taken from the source row rather than generated.
     */
    @JvmField val pointIds: Any
    /**
     * For kind 0, maps each old integer polyline id to the polyline's source UUID, filled by
     * copyPolylines.
     */
    @JvmField val lineIds: Any
    /**
     * For kind 0, maps each name from the old layers table to its new external layer UUID. It is
     * filled by copyExternalLayers and read by copyLayerStyles.
     */
    @JvmField val externalLayerIds: Any
    /**
     * For kind 0, a two-level map from layer name to field name to the new field UUID. It is
     * filled by copyAttributeFields and read when points and polylines copy their attribute
     * values.
     */
    @JvmField val attributeFieldIds: Any

    /**
     * Binding constructor used by inflate, which passes in order the image button, checklist,
     * attribute name label, validation label, spinner and edit text. These views land in store,
     * layerIds, pointIds, lineIds, externalLayerIds and attributeFieldIds, and the root lands in
     * db.
     */
    constructor(
        root: ViewGroup,
        button: ImageButton,
        firstView: View,
        secondView: View,
        thirdView: View,
        fourthView: View,
        textView: TextView,
        kind: Int
    ) {
        this.kind = kind
        db = root
        store = button
        layerIds = firstView
        pointIds = secondView
        lineIds = thirdView
        externalLayerIds = fourthView
        attributeFieldIds = textView
    }

    /**
     * Starts every map empty, so one instance holds the id mappings of a single copy. The copiers
     * read maps that earlier copiers fill, so call copyProject, or the copiers in its order, once
     * per instance.
     */
    constructor(target: ProjectDatabase, source: ProjectStore) {
        kind = 0
        db = target
        store = source
        layerIds = HashMap<String, String>()
        pointIds = HashMap<Int, String>()
        lineIds = HashMap<Int, String>()
        externalLayerIds = HashMap<String, String>()
        attributeFieldIds = HashMap<String, HashMap<String, String>>()
    }

    override fun getRoot(): View {
        return when (kind) {
            3 -> db as LinearLayout
            else -> db as ConstraintLayout
        }
    }

    /**
     * setTransactionSuccessful is reached only when every copier returns without throwing.
     * endTransaction runs in finally whether or not a copier threw.
     */
    fun copyProject() {
        val db = this.db as ProjectDatabase
        val store = this.store as ProjectStore
        db.beginTransaction()
        try {
            // Order matters. External layers must precede layer styles, and data layers must
            // precede attribute fields. Both must come before points and polylines, because those
            // later steps look up names in maps the earlier steps fill. Otherwise they would store
            // null ids, or throw on the attribute field lookup.
            copyProjectInfo()
            copyProjectAttributes()
            copyExternalLayers()
            copyDataLayers()
            copyAttributeFields()
            copyPoints()
            copyPolylines()
            copyTracks()
            copyPhotos()
            copyLayerStyles()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Reached only when no step threw. On an exception the transaction is ended in finally,
        // but neither database is closed here before the exception propagates.
        db.close()
        // A null source database is skipped, and one already closed is not closed again.
        store.database?.let { if (it.isOpen) it.close() }
    }

    /**
     * Copies each attr/value pair of project_info as it stands. An empty table inserts nothing,
     * because moveToFirst returns false and the loop body never runs.
     */
    fun copyProjectInfo() {
        val db = this.db as ProjectDatabase
        val store = this.store as ProjectStore
        // The !! throws NullPointerException if the store has no open database object, before any
        // row is read.
        val cursor = store.database!!.rawQuery("SELECT * FROM project_info;", null)
        if (cursor.moveToFirst()) {
            do {
                val attr = cursor.getStringColumn("attr")
                val value = cursor.getStringColumn("value")
                val values = ContentValues().apply {
                    put("attr", attr)
                    put("value", value)
                }
                db.insert("project_info", values)
            } while (cursor.moveToNext())
        }
        cursor.close()
    }

    /**
     * Same row-by-row pass as copyProjectInfo, applied to project_attributes.
     */
    fun copyProjectAttributes() {
        val db = this.db as ProjectDatabase
        val store = this.store as ProjectStore
        val cursor = store.database!!.rawQuery("SELECT * FROM project_attributes;", null)
        if (cursor.moveToFirst()) {
            do {
                val attr = cursor.getStringColumn("attr")
                val value = cursor.getStringColumn("value")
                val values = ContentValues().apply {
                    put("attr", attr)
                    put("value", value)
                }
                db.insert("project_attributes", values)
            } while (cursor.moveToNext())
        }
        cursor.close()
    }

    /**
     * Each row of the old layers table becomes an external_layers row with a fresh UUID, and its
     * name is recorded for copyLayerStyles. Rows sharing a name each get their own row, but the
     * map keeps only the UUID of the last one read.
     */
    fun copyExternalLayers() {
        val db = this.db as ProjectDatabase
        val store = this.store as ProjectStore
        val externalLayerIds = this.externalLayerIds as HashMap<String, String>
        // Copy external layers from the 'layers' table
        val cursor = store.database!!.rawQuery("SELECT * FROM layers;", null)
        if (cursor.moveToFirst()) {
            do {
                val name = cursor.getStringColumn("name")
                // Map old source type names to the new ones
                val oldSrcType = cursor.getStringColumn("srcType")
                // Replacement order matters here. "ONLINE_TILES" becomes "XYZ" in the first step
                // and has no "TILE" left for the second. "TILE" becomes "MBTILES". Swapping the
                // two calls would turn "ONLINE_TILES" into "ONLINE_MBTILES".
                val sourceType = oldSrcType.replace("ONLINE_TILES", "XYZ").replace("TILE", "MBTILES")
                val zIndex = cursor.getIntColumn(0, "z_index")
                val active = cursor.getIntColumn(0, "active")
                val fullPath = cursor.getStringColumn("path")
                val cache = cursor.getIntColumn(0, "cache")

                val newUuid = UUID.randomUUID().toString()
                externalLayerIds[name] = newUuid

                val values = ContentValues().apply {
                    put("uuid", newUuid)
                    put("name", name)
                    put("source_type", sourceType)
                    put("full_path", fullPath)
                    put("z_index", zIndex)
                    put("active", active)
                    put("cache", cache)
                }
                db.insert("external_layers", values)
            } while (cursor.moveToNext())
        }
        cursor.close()
    }

    /**
     * Each data_layers row becomes a feature_layers row with a new UUID stored under its name in
     * layerIds. Duplicate names keep only the last UUID, so later lookups attach to that layer.
     */
    fun copyDataLayers() {
        val db = this.db as ProjectDatabase
        val store = this.store as ProjectStore
        val layerIds = this.layerIds as HashMap<String, String>
        // Copy data layers from 'data_layers' table
        val cursor = store.database!!.rawQuery("SELECT * FROM data_layers;", null)
        if (cursor.moveToFirst()) {
            do {
                val name = cursor.getStringColumn("name")
                val dataType = cursor.getStringColumn("data_type")
                val pointShape = cursor.getStringColumn("point_shape")
                val pointColor = cursor.getIntColumn(0, "point_color")
                val lineColor = cursor.getIntColumn(0, "line_color")
                val polygonColor = cursor.getIntColumn(0, "polygon_color")
                val lineWidth = cursor.getIntColumn(0, "line_width")
                val active = cursor.getIntColumn(0, "active")
                val drawn = cursor.getIntColumn(0, "drawn")


                val values = ContentValues()
                val newUuid = UUID.randomUUID().toString()
                layerIds[name] = newUuid
                values.put("uuid", newUuid)
                values.put("name", name)
                values.put("geom_type", dataType)
                values.put("point_symbol", pointShape)
                // The single color column takes point_color only when data_type is exactly
                // "Point", compared case-sensitively. Any other type uses line_color, and
                // polygon_color always goes to fill_color.
                if (dataType == "Point") {
                    values.put("color", pointColor)
                } else {
                    values.put("color", lineColor)
                }
                values.put("fill_color", polygonColor)
                values.put("line_width", lineWidth)
                values.put("active", active)
                values.put("drawn", drawn)

                db.insert("feature_layers", values)
            } while (cursor.moveToNext())
        }
        cursor.close()
    }

    /**
     * Depends on layerIds from copyDataLayers. A field whose item_layer matches no data layer is
     * still inserted, with a null layer_id.
     */
    fun copyAttributeFields() {
        val db = this.db as ProjectDatabase
        val store = this.store as ProjectStore
        val layerIds = this.layerIds as HashMap<String, String>
        val attributeFieldIds = this.attributeFieldIds as HashMap<String, HashMap<String, String>>
        val cursor = store.database!!.rawQuery("SELECT * FROM attribute_fields;", null)
        if (cursor.moveToFirst()) {
            do {
                val oldLayerName = cursor.getStringColumn("item_layer")
                val fieldName = cursor.getStringColumn("field")
                val dataType = cursor.getStringColumn("data_type")
                val fieldChoices = cursor.getStringColumn("field_choices")

                val newUuid = UUID.randomUUID().toString()
                // getOrPut creates the inner map on a layer's first field. For example, fields "A"
                // and "B" of layer "Roads" end as Roads → {A → uuid1, B → uuid2}. A repeated field
                // name in the same layer overwrites the earlier UUID.
                attributeFieldIds.getOrPut(oldLayerName) { HashMap() }[fieldName] = newUuid

                val values = ContentValues().apply {
                    put("uuid", newUuid)
                    put("layer_id", layerIds[oldLayerName])
                    put("field_name", fieldName)
                    put("data_type", dataType)
                    put("field_choices", fieldChoices)
                }
                db.insert("attribute_fields", values)
            } while (cursor.moveToNext())
        }
        cursor.close()
    }

    /**
     * Each old point becomes a features row plus a single points row at seq 0, linked through fid
     * to the feature UUID kept from the source. Its attribute_data rows then become
     * attribute_values for that UUID.
     */
    fun copyPoints() {
        val db = this.db as ProjectDatabase
        val store = this.store as ProjectStore
        val layerIds = this.layerIds as HashMap<String, String>
        val pointIds = this.pointIds as HashMap<Int, String>
        val attributeFieldIds = this.attributeFieldIds as HashMap<String, HashMap<String, String>>
        val cursor = store.database!!.rawQuery("SELECT * FROM points;", null)
        if (cursor.moveToFirst()) {
            do {
                val oldId = cursor.getIntColumn(0, "id")
                val uuid = cursor.getStringColumn("uuid")
                val lat = cursor.getDoubleColumn("lat")
                val lon = cursor.getDoubleColumn("lon")
                val elv = cursor.getDoubleColumn("elv")
                val oldLayerName = cursor.getStringColumn("layer")
                val remarks = cursor.getStringColumn("description")
                val time = cursor.getLongColumn("time")
                val startTime = cursor.getLongColumn("start_time")


                pointIds[oldId] = uuid

                val values1 = ContentValues().apply {
                    put("uuid", uuid)
                    put("layer_id", layerIds[oldLayerName])
                    // The feature name is left empty for points, whereas copyPolylines copies a
                    // name column.
                    put("name", "")
                    put("remarks", remarks)
                }
                db.insert("features", values1)

                val values = ContentValues().apply {
                    put("uuid", UUID.randomUUID().toString())
                    put("fid", uuid)
                    put("seq", 0)
                    put("lat", lat)
                    put("lon", lon)
                    put("elv", elv)
                    put("time", time)
                    put("start_time", startTime)
                    // instrument_ht, fix_quality and snap_id get fixed values because nothing for
                    // them is read from the source row.
                    put("instrument_ht", 0)
                    put("fix_quality", 1)
                    put("snap_id", "")
                }
                db.insert("points", values)


                // Copy attributes
                val attrsCursor = store.database!!.rawQuery("SELECT * FROM attribute_data WHERE item_id=? AND item_layer=?", arrayOf(oldId.toString(), oldLayerName))
                if (attrsCursor.moveToFirst()) {
                    do {
                        val fieldName = attrsCursor.getStringColumn("field")
                        val dataType = attrsCursor.getStringColumn("data_type")
                        val value = attrsCursor.getStringColumn("value")

                        val attrValues = ContentValues().apply {
                            put("item_id", uuid)
                            // The !! throws NullPointerException when the layer has no copied
                            // attribute fields, which inside copyProject aborts the whole copy. A
                            // field name missing from an existing layer map only gives a null
                            // field_id.
                            put("field_id", attributeFieldIds[oldLayerName]!![fieldName])
                            put("data_type", dataType)
                            put("value", value)
                        }
                        db.insert("attribute_values", attrValues)
                    } while (attrsCursor.moveToNext())
                }
                attrsCursor.close()
            } while (cursor.moveToNext())
        }
        cursor.close()
    }

    /**
     * Works like copyPoints, except the feature keeps its name. Each polyline_points row of the
     * line becomes one points row, with every vertex sharing the polyline UUID as fid.
     */
    fun copyPolylines() {
        val db = this.db as ProjectDatabase
        val store = this.store as ProjectStore
        val layerIds = this.layerIds as HashMap<String, String>
        val lineIds = this.lineIds as HashMap<Int, String>
        val attributeFieldIds = this.attributeFieldIds as HashMap<String, HashMap<String, String>>
        val cursor = store.database!!.rawQuery("SELECT * FROM polylines;", null)
        if (cursor.moveToFirst()) {
            do {
                val oldId = cursor.getIntColumn(0, "id")
                val uuid = cursor.getStringColumn("uuid")
                val name = cursor.getStringColumn("name")
                val oldLayerName = cursor.getStringColumn("layer")
                val remarks = cursor.getStringColumn("description")

                lineIds[oldId] = uuid

                val values1 = ContentValues().apply {
                    put("uuid", uuid)
                    put("layer_id", layerIds[oldLayerName])
                    put("name", name)
                    put("remarks", remarks)
                }
                db.insert("features", values1)

                // Copy polyline points
                val pointsCursor = store.database!!.rawQuery("SELECT * FROM polyline_points WHERE line_id=?;", arrayOf(oldId.toString()))
                if (pointsCursor.moveToFirst()) {
                    do {
                        val seq = pointsCursor.getIntColumn(0, "seq")
                        val lat = pointsCursor.getDoubleColumn("lat")
                        val lon = pointsCursor.getDoubleColumn("lon")
                        val elv = pointsCursor.getDoubleColumn("elv")
                        val time = pointsCursor.getLongColumn("time")
                        val startTime = pointsCursor.getLongColumn("start_time")

                        val values = ContentValues().apply {
                            put("uuid", UUID.randomUUID().toString())
                            put("fid", uuid) // Use polyline uuid as fid
                            put("seq", seq)
                            put("lat", lat)
                            put("lon", lon)
                            put("elv", elv)
                            put("time", time)
                            put("start_time", startTime)
                            put("instrument_ht", 0)
                            put("fix_quality", 1)
                            put("snap_id", "")
                        }
                        db.insert("points", values)
                    } while (pointsCursor.moveToNext())
                }
                pointsCursor.close()

                // Copy attributes
                val attrsCursor = store.database!!.rawQuery("SELECT * FROM attribute_data WHERE item_id=? AND item_layer=?", arrayOf(oldId.toString(), oldLayerName))
                if (attrsCursor.moveToFirst()) {
                    do {
                        val fieldName = attrsCursor.getStringColumn("field")
                        val dataType = attrsCursor.getStringColumn("data_type")
                        val value = attrsCursor.getStringColumn("value")

                        val attrValues = ContentValues().apply {
                            put("item_id", uuid)
                            // Same lookup rule as for points: a layer with no copied fields throws
                            // here, and an unknown field name gives a null field_id.
                            put("field_id", attributeFieldIds[oldLayerName]!![fieldName])
                            put("data_type", dataType)
                            put("value", value)
                        }
                        db.insert("attribute_values", attrValues)
                    } while (attrsCursor.moveToNext())
                }
                attrsCursor.close()
            } while (cursor.moveToNext())
        }
        cursor.close()
    }

    /**
     * Tracks get new UUIDs, and their vertices go into the shared points table with fid set to the
     * track UUID. No map records track ids, and no attributes are copied for tracks.
     */
    fun copyTracks() {
        val db = this.db as ProjectDatabase
        val store = this.store as ProjectStore
        val cursor = store.database!!.rawQuery("SELECT * FROM tracks;", null)
        if (cursor.moveToFirst()) {
            do {
                val oldId = cursor.getIntColumn(0, "id")
                val name = cursor.getStringColumn("name")
                val color = cursor.getIntColumn(0, "color")
                val description = cursor.getStringColumn("description")

                val uuid = UUID.randomUUID().toString()

                val values1 = ContentValues().apply {
                    put("uuid", uuid)
                    put("name", name)
                    put("color", color)
                    put("description", description)
                }
                db.insert("tracks", values1)

                // Copy track points
                val pointsCursor = store.database!!.rawQuery("SELECT * FROM track_points WHERE line_id=?", arrayOf(oldId.toString()))

                if (pointsCursor.moveToFirst()) {
                    do {
                        val seq = pointsCursor.getIntColumn(0, "seq")
                        val lat = pointsCursor.getDoubleColumn("lat")
                        val lon = pointsCursor.getDoubleColumn("lon")
                        val elv = pointsCursor.getDoubleColumn("elv")
                        val time = pointsCursor.getLongColumn("time")

                        val values = ContentValues().apply {
                            put("uuid", UUID.randomUUID().toString())
                            put("fid", uuid) // Use track uuid as fid
                            put("seq", seq)
                            put("lat", lat)
                            put("lon", lon)
                            put("elv", elv)
                            put("time", time)
                            // No start_time is read from track_points, so each vertex's own time
                            // fills both columns.
                            put("start_time", time)
                            put("instrument_ht", 0)
                            put("fix_quality", 1)
                            put("snap_id", "")
                        }
                        db.insert("points", values)
                    } while (pointsCursor.moveToNext())
                }
                pointsCursor.close()
            } while (cursor.moveToNext())
        }
        cursor.close()
    }

    /**
     * One UUID per photo serves as the photos row uuid and as both uuid and fid of its points row.
     * That shared value is the only link between the photo and its location.
     */
    fun copyPhotos() {
        val db = this.db as ProjectDatabase
        val store = this.store as ProjectStore
        val cursor = store.database!!.rawQuery("SELECT * FROM photos;", null)
        if (cursor.moveToFirst()) {
            do {
                val lat = cursor.getDoubleColumn("lat")
                val lon = cursor.getDoubleColumn("lon")
                val elv = cursor.getDoubleColumn("elv")
                val description = cursor.getStringColumn("description")
                val filename = cursor.getStringColumn("filename")

                val uuid = UUID.randomUUID().toString()

                // Create photo record
                val values1 = ContentValues().apply {
                    put("uuid", uuid)
                    put("remarks", description)
                    put("photo_path", filename)
                }

                // Create point
                val values = ContentValues().apply {
                    put("uuid", uuid)
                    put("fid", uuid)
                    put("lat", lat)
                    put("lon", lon)
                    put("elv", elv)
                    // Both times are written as 0 because no time is read from the photos table.
                    put("time", 0)
                    put("start_time", 0)
                    put("instrument_ht", 0)
                    put("fix_quality", 1)
                    put("snap_id", "")
                }
                db.insert("photos", values1)
                db.insert("points", values)
            } while (cursor.moveToNext())
        }
        cursor.close()
    }

    /**
     * Must run after copyExternalLayers, since shp_style layer names are resolved through
     * externalLayerIds. A name with no match is still inserted, with a null layer_id.
     */
    fun copyLayerStyles() {
        val db = this.db as ProjectDatabase
        val store = this.store as ProjectStore
        val externalLayerIds = this.externalLayerIds as HashMap<String, String>
        val cursor = store.database!!.rawQuery("SELECT * FROM shp_style;", null)
        if (cursor.moveToFirst()) {
            do {
                val layerName = cursor.getStringColumn("layername")
                val fieldName = cursor.getStringColumn("field")
                val value = cursor.getStringColumn("value")
                val pointShape = cursor.getStringColumn("point_shape")
                val pointColor = cursor.getIntColumn(0, "point_color")
                val lineColor = cursor.getIntColumn(0, "line_color")
                val polygonColor = cursor.getIntColumn(0, "polygon_color")
                val lineWidth = cursor.getIntColumn(0, "line_width")
                val labelField = cursor.getStringColumn("label_field")

                val bestColor = if (pointColor.absoluteValue > lineColor.absoluteValue)
                    pointColor else lineColor

                val newLayerId = externalLayerIds[layerName]

                val values = ContentValues().apply {
                    put("layer_id", newLayerId)
                    put("field", fieldName)
                    put("value", value)
                    put("point_shape", pointShape)
                    put("color", bestColor)
                    put("fill_color", polygonColor)
                    put("line_width", lineWidth)
                    put("label_field", labelField)
                }
                db.insert("layer_style", values)
            } while (cursor.moveToNext())
        }
        cursor.close()
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ProjectCopier {
            // Inflated with a null parent and attachToRoot false, so the root's layout_ attributes
            // are not applied against any parent here.
            val view = inflater.inflate(R.layout.row_item_attribute, null, false)
            // Id of the view being looked up, reported if it is missing
            var id = R.id.btnMediaAttr
            val button: AppCompatImageButton? = ViewBindings.findChildViewById(view, R.id.btnMediaAttr)
            if (button != null) {
                id = R.id.checklist
                val checklist: NonScrollListView? = ViewBindings.findChildViewById(view, R.id.checklist)
                if (checklist != null) {
                    id = R.id.divider
                    // The divider is only required to exist; it is not passed to the binding.
                    if (ViewBindings.findChildViewById<View>(view, R.id.divider) != null) {
                        id = R.id.lblAttributeName
                        val attributeName: TextView? = ViewBindings.findChildViewById(view, R.id.lblAttributeName)
                        if (attributeName != null) {
                            id = R.id.lblValidation
                            val validation: TextView? = ViewBindings.findChildViewById(view, R.id.lblValidation)
                            if (validation != null) {
                                id = R.id.spnAttrValue
                                val valueSpinner: Spinner? = ViewBindings.findChildViewById(view, R.id.spnAttrValue)
                                if (valueSpinner != null) {
                                    id = R.id.txtAttributeValue
                                    val valueText: EditText? = ViewBindings.findChildViewById(view, R.id.txtAttributeValue)
                                    if (valueText != null) {
                                        // Kind 3 makes getRoot cast db back to LinearLayout,
                                        // matching the cast of the inflated root made here.
                                        return ProjectCopier(
                                            view as LinearLayout,
                                            button,
                                            checklist,
                                            attributeName,
                                            validation,
                                            valueSpinner,
                                            valueText,
                                            3
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // getResourceName turns the failing id into its full resource name for the exception
            // message.
            val resourceName = view.resources.getResourceName(id)
            throw NullPointerException("Missing required view with ID: " + resourceName)
        }
    }
}
