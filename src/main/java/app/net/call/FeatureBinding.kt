/*
 * Holds three untyped slots whose meaning depends on kind and on the constructor that filled them,
 * so one class serves as a view binding, a style listener that writes a picked style onto a layer,
 * a map edit that removes a feature's vertex, a holder of scale steps and paints, a DBF record
 * reader and an in-memory attribute table. Each method casts the slots to the types its own use
 * expects, so it must be called on a holder built for that use. readRecord and close need a Table
 * in secondary, which the file-based constructor leaves null.
 */
package app.net.call

import app.callbacks.requireValue
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding
import app.callbacks.LoadingDialogs
import app.data.model.ExternalLayer
import app.data.model.FeatureLayer
import app.data.model.TrackPoint
import app.db.ProjectDatabase
import app.edit.MapEditAction
import app.map4.ExtAttributeValue
import app.layers2.StyleAppliedListener
import app.geo.GeoUtils
import app.icons.StyleIconRenderer
import app.layers3.LayerRef
import app.welvilix.LayersSidebarFragment
import app.map4.ExtAttributeField
import app.map4.MapViewModel
import app.util.DisplayScale
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.libs.dbflib.CorruptedTableException
import np.com.softwel.swmaps.libs.dbflib.Field
import np.com.softwel.swmaps.libs.dbflib.Table
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap

class FeatureBinding : StyleAppliedListener, ViewBinding, MapEditAction {
    /**
     * Set by every constructor: 7 for vertex removal, 10 for the map holder, 11 for the DBF file,
     * or the value passed in; getRoot uses it to choose the root view's cast.
     */
    val kind: Int

    var primary: Any? = null
    var secondary: Any? = null
    var tertiary: Any? = null

    // Generic holder: kind decides how the three slots are read.
    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        primary = first
        secondary = second
        tertiary = third
    }

    // Vertex removal on a feature: (featureId, vertexId)
    constructor(featureId: String, vertexId: String) {
        // tertiary stays null here and is filled with the loaded point in applyToMap.
        kind = 7
        primary = featureId
        secondary = vertexId
    }

    // Kind 9 holds three empty lists; any other kind holds scale steps and their paints.
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            9 -> {
                primary = ArrayList<Any>()
                secondary = ArrayList<Any>()
                tertiary = ArrayList<Any>()
            }
            else -> {
                // Twenty-seven scale steps in descending order, from 500000 down to 0.001.
                primary = doubleArrayOf(500000.0, 200000.0, 100000.0, 50000.0, 25000.0, 10000.0, 5000.0, 2500.0, 1000.0,
                    500.0, 250.0, 100.0, 50.0, 25.0, 10.0, 5.0, 2.0, 1.0, 0.5, 0.25, 0.1, 0.05, 0.025, 0.01,
                    0.005, 0.002, 0.001)
                // Of the five paints built below, thinPaint is kept in secondary and thickPaint in
                // tertiary.
                val thinPaint = Paint()
                secondary = thinPaint
                val mediumPaint = Paint()
                val thickPaint = Paint()
                tertiary = thickPaint
                val brightPaint = Paint()
                val markerPaint = Paint()
                val density = DisplayScale.scale()
                thinPaint.color = Color.argb(100, 255, 255, 255)
                val densityValue = density.toDouble()
                // Stroke width follows density with a floor of 1.5: density 1.0 gives 1.5, density
                // 3.0 gives 3.0.
                thinPaint.strokeWidth = if (densityValue > 1.5) density else 1.5f
                // Text size scales with density, e.g. 60 at density 3.0, and is shared by all five
                // paints.
                val textSize = 20 * density
                thinPaint.textSize = textSize
                thinPaint.isAntiAlias = true
                mediumPaint.color = Color.argb(140, 255, 255, 255)
                mediumPaint.strokeWidth = if (densityValue > 1.5) density else 1.5f
                mediumPaint.textSize = textSize
                mediumPaint.isAntiAlias = true
                thickPaint.color = Color.argb(140, 255, 255, 255)
                val thickWidth = density * 1.8f
                // Width is density times 1.8; the 1.8 fallback applies only when that product is
                // 1.0 or less, so density 2.0 gives 3.6 and density 0.5 gives 1.8.
                thickPaint.strokeWidth = if (thickWidth > 1.0f) thickWidth else 1.8f
                thickPaint.textSize = textSize
                thickPaint.isAntiAlias = true
                brightPaint.color = Color.argb(180, 255, 255, 255)
                brightPaint.strokeWidth = if (thickWidth > 1.0f) thickWidth else 1.8f
                brightPaint.textSize = textSize
                brightPaint.isAntiAlias = true
                markerPaint.color = -16711936
                val markerWidth = density * 4.0f
                // Marker stroke is four times density but never below 4, so density 0.75 gives 4
                // and 2.0 gives 8.
                markerPaint.strokeWidth = if (markerWidth > 4.0f) markerWidth else 4.0f
                markerPaint.textSize = textSize
                markerPaint.textAlign = Paint.Align.CENTER
                markerPaint.isAntiAlias = true
            }
        }
    }

    // Map-bound holder with two empty lists.
    constructor(map: MapViewModel) {
        kind = 10
        primary = map
        secondary = ArrayList<Any>()
        tertiary = ArrayList<Any>()
    }

    // DBF attribute file next to the layer's file.
    constructor(layer: ExternalLayer) {
        kind = 11
        // primary is an empty field list and secondary stays null; tertiary swaps the layer file's
        // extension for .dbf in the same folder, so /data/roads.shp maps to /data/roads.dbf.
        primary = emptyList<Any>()
        val shpFile = File(layer.fullPath)
        val parent = shpFile.parentFile
        val base = shpFile.nameWithoutExtension
        tertiary = File(parent, "$base.dbf")
    }

    /**
     * Returned for every kind, not only vertex removal.
     */
    override fun getMessageRes() = R.string.vertex_removed

    override fun applyStyle(style: StyleIconRenderer) {
        // Expects the generic constructor's layout: a FeatureLayer in primary, the sidebar
        // fragment in secondary and a LayerRef in tertiary.
        val fragment = secondary as LayersSidebarFragment
        val layer = primary as FeatureLayer
        val liveData = LoadingDialogs.openProject
        // Uses the open project's current value, falling back to requireValue when it is null.
        val db = liveData.value as ProjectDatabase?
            ?: liveData.requireValue() as ProjectDatabase
        layer.pointSymbol = style.shape
        layer.color = style.strokeColor
        layer.fillColor = style.fillColor
        layer.lineWidth = style.strokeWidth
        layer.pngSymbol = style.iconImage
        // The layer is saved before the sidebar list and the map layer are refreshed.
        layer.save(db)
        fragment.layerListAdapter?.loadLayers()
        fragment.viewModel.layerManager.refreshLayer((tertiary as LayerRef).layerId)
    }

    fun close() {
        try {
            // A null table is raised as an exception and caught with any close error, so close
            // only prints the stack trace and never throws.
            val table = secondary as Table?
                ?: throw UninitializedPropertyAccessException("lateinit property table has not been initialized")
            table.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * primary holds the feature id and secondary the vertex id; a missing feature or point returns
     * false without touching the map.
     */
    override fun applyToMap(map: MapViewModel): Boolean {
        val feature = GeoUtils.loadFeature(GeoUtils.currentProject(), primary as String)
        if (feature == null) return false
        // A feature with one point or none keeps it: the user sees a toast and the edit reports
        // false.
        if (feature.getPointCount(GeoUtils.currentProject()) <= 1) {
            Toast.makeText(map.getAppContext(), R.string.cannot_delete_last_point, Toast.LENGTH_SHORT).show()
            return false
        }
        val point = GeoUtils.loadPoint(GeoUtils.currentProject(), secondary as String)
        if (point == null) return false
        tertiary = point
        val result = feature.moveToPoint(GeoUtils.currentProject(), tertiary as TrackPoint)
        // The feature's layer is reloaded even when moveToPoint returns false.
        map.layerManager.reloadLayer(feature.layerId)
        return result
    }

    /**
     * Each field in primary is looked up by name in the record at index, giving a name-to-value
     * map; an empty field list gives an empty map.
     */
    @Throws(IOException::class, CorruptedTableException::class)
    fun readRecord(index: Int): HashMap<String, Any?> {
        val table = secondary as Table?
            ?: throw UninitializedPropertyAccessException("lateinit property table has not been initialized")
        val record = table.getRecordAt(index)
        val map = HashMap<String, Any?>()
        @Suppress("UNCHECKED_CAST")
        for (field in primary as List<Field>) {
            map[field.name] = record.getValue(field.name)
        }
        return map
    }

    fun getRowFields(rowIndex: Int): ArrayList<ExtAttributeValue> {
        @Suppress("UNCHECKED_CAST")
        val columnDefs = primary as ArrayList<ExtAttributeField>
        val result = ArrayList<ExtAttributeValue>()
        // Values pair with column definitions by position; a bad rowIndex, a short row or a wrong
        // secondary type is caught and returns the values collected so far.
        try {
            @Suppress("UNCHECKED_CAST")
            val rows = secondary as ArrayList<ArrayList<*>>
            val row = rows[rowIndex]
            for (i in columnDefs.indices) {
                val colDef = columnDefs[i]
                val value = row[i]
                result.add(ExtAttributeValue(colDef.name, value))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Kinds 3 and 5 are CardView roots, 4 a LinearLayout, and 2 or any other kind a
     * ConstraintLayout.
     */
    override fun getRoot(): View = when (kind) {
        2    -> primary as ConstraintLayout
        3    -> primary as CardView
        4    -> primary as LinearLayout
        5    -> primary as CardView
        else -> primary as ConstraintLayout
    }

    fun getValueByField(rowIndex: Int, fieldName: String): Any? {
        try {
            @Suppress("UNCHECKED_CAST")
            val columnDefs = primary as ArrayList<ExtAttributeField>
            // The first column whose name matches wins; no match leaves -1, whose lookup throws
            // and is caught.
            val colIndex = columnDefs.indices.firstOrNull { i -> columnDefs[i].name == fieldName } ?: -1
            @Suppress("UNCHECKED_CAST")
            val rows = secondary as ArrayList<ArrayList<*>>
            // Every failure, including an unknown field or row, returns an empty string, the same
            // as a stored empty value.
            return rows[rowIndex][colIndex]
        } catch (e: Exception) {
            return ""
        }
    }

    fun setRowValues(newValues: HashMap<String, Any?>, rowIndex: Int) {
        @Suppress("UNCHECKED_CAST")
        val rows = secondary as ArrayList<ArrayList<*>>
        @Suppress("UNCHECKED_CAST")
        val row = rows[rowIndex] as ArrayList<Any?>
        for (fieldName in newValues.keys) {
            @Suppress("UNCHECKED_CAST")
            val columnDefs = primary as ArrayList<ExtAttributeField>
            val colIndex = columnDefs.indices.firstOrNull { i -> columnDefs[i].name == fieldName } ?: -1
            // Names with no matching column are skipped; with duplicate column names only the
            // first is written.
            if (colIndex >= 0) {
                row[colIndex] = newValues[fieldName]
            }
        }
    }
}
