/*
 * Lets one class serve two roles, with its six Any-typed fields holding either layout views or
 * table lists depending on which constructor built it. The binding constructor stores the given
 * views, and getRoot hands back the root cast to ConstraintLayout. The file constructor opens a
 * project database and reads six tables in a fixed sequence, each into its own list. Each table's
 * read is wrapped so that a failure prints a stack trace and leaves that list empty or partly
 * filled while the remaining tables still load.
 */
package app.projectdb

import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding
import app.context.ProjectHelper
import app.data.model.AttributeEntry
import app.data.model.AttributeField
import app.data.model.ExternalLayer
import app.data.model.FeatureLayer
import app.data.model.FieldDefinition
import app.data.model.LayerStyle
import app.db.AttributeType
import app.geo.GeoUtils
import app.gnss.AppUtils
import app.io.getIntColumn
import app.io.getStringColumn
import app.project.db.ProjectDatabaseHelper
import np.com.softwel.swmaps.App

// Holds either the views of a layout binding (first constructor)
// or the tables read from a project file (second constructor).
class ProjectData : ViewBinding {
    /**
     * Stores the views in the fields in argument order: root goes into templateInfos and each
     * later view into the next field; kind is taken from type.
     */
    constructor(
        root: ConstraintLayout,
        view1: View,
        view2: View,
        textView: TextView,
        view3: View,
        view4: View,
        type: Int) {
        kind = type
        templateInfos = root
        featureLayers = view1
        attributeFields = view2
        projectAttributes = textView
        externalLayers = view3
        layerStyles = view4
    }

    /**
     * Builds a file-backed instance by opening the named project database and filling every list
     * from its tables.
     */
    constructor(fileName: String) {
        // kind is fixed at 0 here, while the binding constructor copies it from its argument.
        kind = 0
        // The lists must exist before any loader runs, because each loader casts its field to
        // MutableList before adding rows.
        templateInfos = ArrayList<AttributeEntry>()
        featureLayers = ArrayList<FeatureLayer>()
        attributeFields = ArrayList<AttributeField>()
        projectAttributes = ArrayList<FieldDefinition>()
        externalLayers = ArrayList<ExternalLayer>()
        layerStyles = ArrayList<LayerStyle>()
        val c = App.appContext
        val helper = ProjectDatabaseHelper(ProjectHelper.getAppContext(), fileName)
        // use closes the database once all six tables are read, even if a load throws outside its
        // own try block.
        helper.readableDatabase.use { db ->
            // Load template_info attributes
            loadTemplateInfos(db)
            
            // Load feature_layers table
            loadFeatureLayers(db)
            
            // Load attribute_fields table
            loadAttributeFields(db)
            
            // Load project_attributes table
            try {
                // Each table gets its own try, so a missing or malformed table does not stop the
                // ones after it.
                db.rawQuery("SELECT * FROM project_attributes", null).use { cursor ->
                    (projectAttributes as MutableList<FieldDefinition>).clear()
                    // moveToFirst returns false for an empty result, so the list stays empty and
                    // the do-while body never runs.
                    if (cursor.moveToFirst()) {
                        do {
                            val attribute = ProjectHelper.readProjectAttribute(cursor)
                            (projectAttributes as MutableList<FieldDefinition>).add(attribute)
                        } while (cursor.moveToNext())
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            
            // Load external_layers table
            try {
                db.rawQuery("SELECT * FROM external_layers", null).use { cursor ->
                    (externalLayers as MutableList<ExternalLayer>).clear()
                    if (cursor.moveToFirst()) {
                        do {
                            val options = ProjectHelper.readExternalLayer(cursor)
                            (externalLayers as MutableList<ExternalLayer>).add(options)
                        } while (cursor.moveToNext())
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            
            // Load layer_style table
            try {
                db.rawQuery("SELECT * FROM layer_style", null).use { cursor ->
                    (layerStyles as MutableList<LayerStyle>).clear()
                    if (cursor.moveToFirst()) {
                        do {
                            val style = GeoUtils.readLayer(cursor)
                            (layerStyles as MutableList<LayerStyle>).add(style)
                        } while (cursor.moveToNext())
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            
            // Reads the value of the template_author entry, or null when no such attribute row was
            // loaded.
            val author = (templateInfos as MutableList<AttributeEntry>)
                .find { it.attributeName == "template_author" }?.value
        }
    }

    /**
     * Typed Any because the same fields hold views after the binding constructor and lists after
     * the file constructor.
     */
    val templateInfos: Any // Template attributes from template_info table
    val featureLayers: Any // Feature layers from feature_layers table
    val attributeFields: Any // Attribute fields from attribute_fields table
    val projectAttributes: Any
    val externalLayers: Any
    val layerStyles: Any
    val kind: Int

    /**
     * Expects featureLayers to be a mutable list, as set by the file constructor, since the
     * renumbering loop casts it outside the try.
     */
    fun loadFeatureLayers(db: SQLiteDatabase) {
        try {
            // rowid is selected along with all columns, and rows come back sorted by z_index so
            // that the list keeps the stored stacking order.
            db.rawQuery("SELECT rowid,* FROM feature_layers ORDER BY z_index ASC", null).use { cursor ->
                (featureLayers as MutableList<FeatureLayer>).clear()
                if (cursor.moveToFirst()) {
                    do {
                        val fl = ProjectHelper.readFeatureLayer(cursor)
                        // Every loaded layer is set active, replacing whatever active value
                        // readFeatureLayer produced.
                        fl.active = true
                        (featureLayers as MutableList<FeatureLayer>).add(fl)
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Renumbers layers consecutively from 10001 in list order; for example, stored z_index
        // values 5, 2 and 9 load as 2, 5, 9 and become 10001, 10002, 10003. This runs even when
        // the query failed, over whatever rows were added.
        var zidx = 10001
        for (layer in featureLayers as MutableList<FeatureLayer>) {
            layer.zIndex = zidx++
        }
    }

    fun loadTemplateInfos(db: SQLiteDatabase) {
        try {
            // template_info is read as key/value pairs from its attr and value columns.
            db.rawQuery("SELECT * FROM template_info", null).use { cursor ->
                (templateInfos as MutableList<AttributeEntry>).clear()
                if (cursor.moveToFirst()) {
                    do {
                        val entry = AttributeEntry(
                            attributeName = cursor.getStringColumn("attr"),
                            value = cursor.getStringColumn("value")
                        )
                        (templateInfos as MutableList<AttributeEntry>).add(entry)
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun loadAttributeFields(db: SQLiteDatabase) {
        try {
            db.rawQuery("SELECT * FROM attribute_fields", null).use { cursor ->
                (attributeFields as MutableList<AttributeField>).clear()
                if (cursor.moveToFirst()) {
                    do {
                        // A data_type that findIconType does not resolve falls back to
                        // AttributeType.Text, so each field always has a type.
                        val attributeField = AttributeField(
                            uuid = cursor.getStringColumn("uuid"),
                            layerId = cursor.getStringColumn("layer_id"),
                            fieldName = cursor.getStringColumn("field_name"),
                            dataType = AppUtils.findIconType(cursor.getStringColumn("data_type"))
                                ?: AttributeType.Text,
                            fieldChoices = cursor.getStringColumn("field_choices"),
                            seq = cursor.getIntColumn(-1, "seq")
                        )
                        (attributeFields as MutableList<AttributeField>).add(
                            attributeField
                        )
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both branches cast templateInfos to ConstraintLayout, which holds only for binding-built
     * instances; on a file-backed instance the field is a list and the cast throws.
     */
    override fun getRoot(): View {
        return when (kind) {
            1 -> templateInfos as ConstraintLayout
            else -> templateInfos as ConstraintLayout
        }
    }

}
