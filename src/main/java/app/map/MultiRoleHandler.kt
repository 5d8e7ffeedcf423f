/*
 * Bundles unrelated roles in one class, and the kind number fixed by the constructor picks which
 * branch each interface method takes. The roles are: restyling and recolouring layers and tracks,
 * deleting a feature or moving a point and then reloading the affected map layers, parsing
 * receiver tilt records, exporting a layer to a DBF table, and building 3x3 rotation matrices.
 * target and store are untyped slots whose meaning depends on the constructor used, and every
 * method casts them back at the point of use. An instance therefore has to be used only through
 * the methods that match its kind, or the casts throw ClassCastException.
 */
package app.map

import app.layers2.StyleAppliedListener
import adapters.MixedItemAdapter
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding
import app.colorpicker.ColorSelectedListener
import com.google.android.gms.maps.model.LatLng
import app.gnss.GnssManager
import app.callbacks.LoadingDialogs
import app.callbacks.UnitFormatter
import app.data.model.Feature
import app.export.BaseExporter
import app.export.MapLayer
import app.io.deleteFile
import app.attributes.LayerStyleFragment
import app.geo.GeoUtils
import app.geo2.Vec3
import app.gnss3.FixType
import app.context.ProjectHelper
import app.edit.MapEditAction
import app.ui.binding.FormLayoutBinding
import app.project.db.MapTileProvider
import app.db.AttributeType
import app.export3.ShapefileExporter
import app.util.DisplayScale
import app.icons.StyleIconRenderer
import app.feature.LayerTileProvider
import app.tilt.CorrectionInfo
import app.tilt.TiltStatus
import app.map4.MapViewModel
import java.io.File
import kotlin.NoWhenBranchMatchedException
import kotlin.math.cos
import kotlin.math.sin
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.libs.dbflib.Field
import np.com.softwel.swmaps.libs.dbflib.IfNonExistent
import np.com.softwel.swmaps.libs.dbflib.NumberValue
import np.com.softwel.swmaps.libs.dbflib.Record
import np.com.softwel.swmaps.libs.dbflib.StringValue
import np.com.softwel.swmaps.libs.dbflib.Table
import np.com.softwel.swmaps.libs.dbflib.Type
import np.com.softwel.swmaps.libs.dbflib.Version

/** Serves several unrelated roles; [kind] selects which one an instance plays. */
class MultiRoleHandler : ColorSelectedListener, StyleAppliedListener, ViewBinding, MapEditAction {
    /**
     * Fixed at construction: the dedicated constructors set 5 (rotation), 7 (map layers), 15
     * (feature removal), 16 (point move) and 19 (DBF export). Other values come through the
     * generic constructors and are read by applyStyle (10) and getRoot (11, 12).
     */
    @JvmField
    val kind: Int
    /**
     * Untyped slots whose content depends on kind; each method casts them back, so calling a
     * method on an instance of the wrong kind throws ClassCastException.
     */
    @JvmField
    var target: Any? = null
    @JvmField
    var store: Any? = null

    /**
     * Leaves target and store null; parseApRecord and parseStatusRecord still parse, but deliver
     * nothing because they cast store nullably.
     */
    constructor(kind: Int) {
        this.kind = kind
    }

    constructor(kind: Int, target: Any?, store: Any?) {
        this.kind = kind
        this.target = target
        this.store = store
    }

    /**
     * The removal target is kept as an ID; store stays null until applyToMap loads the feature.
     */
    constructor(featureId: String) {
        this.kind = 15
        this.target = featureId
        ArrayList<Any>()
        ArrayList<Any>()
    }

    /**
     * Both values are consumed only by the point-move branch of applyToMap.
     */
    constructor(pointId: String, newPosition: LatLng) {
        this.kind = 16
        this.target = pointId
        this.store = newPosition
    }

    /**
     * findLayer and reloadLayerFeatures search this list; while it is empty they find nothing.
     */
    constructor(map: MapViewModel) {
        this.kind = 7
        this.target = map
        this.store = ArrayList<MapTileProvider>()
    }

    /** Angles are in arc-seconds; target holds the rotation matrix and store its transpose. */
    constructor(a: Double, b: Double, c: Double) {
        this.kind = 5
        val r = DoubleArray(9)
        target = r
        store = DoubleArray(9)
        // Each angle goes from arc-seconds to degrees (divided by 3600) to radians, then is
        // negated; for example a = 3600 gives yaw = -0.017453 rad, one degree the other way.
        val yaw = -(a / 3600.0 * Math.PI / 180.0)
        val ca = cos(yaw); val sa = sin(yaw)
        val pitch = -(b / 3600.0 * Math.PI / 180.0)
        val cb = cos(pitch); val sb = sin(pitch)
        val roll = -(c / 3600.0 * Math.PI / 180.0)
        val cc = cos(roll); val sc = sin(roll)
        // The nine entries form Rz(roll)·Ry(pitch)·Rx(yaw) of the negated angles, so the first
        // column is [cb·cc, cb·sc, -sb]; with all three angles zero the matrix is the identity.
        setMatrixAt(0, r, 0, cb * cc)
        setMatrixAt(0, r, 1, sa * sb * cc - ca * sc)
        setMatrixAt(0, r, 2, ca * sb * cc + sa * sc)
        setMatrixAt(1, r, 0, cb * sc)
        setMatrixAt(1, r, 1, sa * sb * sc + ca * cc)
        setMatrixAt(1, r, 2, ca * sb * sc - sa * cc)
        setMatrixAt(2, r, 0, -sb)
        setMatrixAt(2, r, 1, sa * cb)
        setMatrixAt(2, r, 2, ca * cb)
        // store receives the transpose of the matrix.
        for (row in 0 until 3) {
            // Entry (col, row) of target goes to (row, col) of store; a rotation matrix is
            // orthogonal, so this transpose is its inverse and rotate(store, rotate(target, v))
            // returns v up to rounding.
            for (col in 0 until 3) setMatrixAt(row, store as DoubleArray, col, matrixAt(target as DoubleArray, col, row))
        }
    }

    constructor(
        shapefileExporter: ShapefileExporter,
        dbfFile: File,
    ) {
        // dbfFile is the output path used by exportLayerToDbf, which deletes and recreates it.
        this.kind = 19
        target = shapefileExporter
        store = dbfFile
    }

    /**
     * Only kind 15 reports a removal; every other kind returns the point-moved message.
     */
    override fun getMessageRes(): Int {
        return when (kind) {
            15 -> R.string.drawing_feature_removed
            else -> R.string.point_moved
        }
    }

    override fun applyStyle(style: StyleIconRenderer) {
        when (kind) {
            // Copies the style into the existing renderer object instead of replacing it, so every
            // holder of that reference sees the change; the adapter refresh then redraws the list.
            10 -> {
                val current = target as StyleIconRenderer
                current.strokeColor = style.strokeColor
                current.strokeWidth = style.strokeWidth
                current.shape = style.shape
                current.fillColor = style.fillColor
                (store as MixedItemAdapter).notifyDataSetChanged()
            }
            else -> {
                // Other kinds store the style on the fragment and redraw its button icon; if the
                // fragment has no binding, the icon step is skipped.
                val fragment = target as LayerStyleFragment
                fragment.layerStyle = style
                val bitmap = style.createIcon()
                fragment.binding?.btnSingleValueStyle?.setImageBitmap(bitmap)
            }
        }
    }

    override fun onColorSelected(color: Int) {
        val fragment = target as TrackInfoFragment
        // Without an open project the method returns before changing anything, including the
        // button colour.
        val project = LoadingDialogs.openProject.value ?: return
        val track = fragment.currentTrack
        // With no current track nothing is saved, but the toast and the button colour update still
        // run.
        track?.color = color
        track?.save(project)
        Toast.makeText(fragment.requireContext(), R.string.saved, Toast.LENGTH_SHORT).show()
        // spinnerSecond is the sidebar's colour button.
        ((store as FormLayoutBinding).spinnerSecond as ImageButton).setBackgroundColor(color)
        val viewModel = fragment.viewModel
        val overlay = viewModel.layerManager.layers.mapRenderer
        // The tracks are read again with the saved colour, so every drawn line of this track is
        // recoloured.
        overlay.loadTracks(project, null)
        viewModel.layerManager.layers.refresh()
    }

    override fun applyToMap(map: MapViewModel): Boolean {
        when (kind) {
            15 -> {
                // Returns false without touching the map when the feature does not exist.
                val project = GeoUtils.currentProject()
                val featureId = target as String
                val feature = GeoUtils.loadFeature(project, featureId)
                val removed: Boolean
                if (feature == null) {
                    removed = false
                } else {
                    // The feature is loaded before deletion and kept in store, so its layerId is
                    // still known after its row is gone.
                    store = feature
                    // deleteFeature removes the attribute values and points, then the feature, in one
                    // transaction.
                    removed = GeoUtils.deleteFeature(GeoUtils.currentProject(), featureId)
                    // The layer is reloaded whether or not deleteFeature reported success.
                    map.layerManager.reloadLayer((store as Feature).layerId)
                }
                return removed
            }
            else -> {
                val newPosition = store as LatLng
                val pointId = target as String
                val projectLiveData = LoadingDialogs.openProject
                // Throws NullPointerException when no project is open.
                val project = projectLiveData.value ?: projectLiveData.value!!
                // A missing point, or a point whose feature is missing, returns false before any
                // transaction begins.
                val point = GeoUtils.loadPoint(project, pointId) ?: return false
                val feature = GeoUtils.loadFeature(project, point.fid) ?: return false
                // Collects each affected layer once, starting with the layer of the moved point.
                val layerIds = ArrayList<String>()
                layerIds.add(feature.layerId)
                project.beginTransaction()
                try {
                    point.lat = newPosition.latitude
                    point.lon = newPosition.longitude
                    // The new position comes from the map rather than a receiver, so its fix
                    // quality is marked invalid.
                    point.fixQuality = FixType.Invalid.code
                    point.save(project)
                    // Linked points move along with the point.
                    for (linked in GeoUtils.loadPointsForSnap(project, pointId)) {
                        linked.lat = newPosition.latitude
                        linked.lon = newPosition.longitude
                        linked.fixQuality = FixType.Invalid.code
                        linked.save(project)
                        // A linked point in a layer already listed is not added again, so each
                        // layer reloads once even when several of its points move.
                        val layerId = GeoUtils.loadFeature(project, linked.fid)?.layerId
                        if (layerId != null && !layerIds.contains(layerId)) {
                            layerIds.add(layerId)
                        }
                    }
                    // The transaction is marked successful only after every point has been saved.
                    // If any save throws, endTransaction runs without that mark and the method
                    // returns false.
                    project.setTransactionSuccessful()
                } catch (e: Exception) {
                    e.printStackTrace()
                    return false
                } finally {
                    project.endTransaction()
                }
                // Layers are reloaded only after the transaction has ended, and only when it
                // succeeded.
                for (layerId in layerIds) {
                    map.layerManager.reloadLayer(layerId)
                }
                return true
            }
        }
    }

    override fun getRoot(): View {
        // Kinds 11 and 12 hold a LinearLayout root; every other kind is cast to ConstraintLayout.
        return when (kind) {
            11 -> target as LinearLayout
            12 -> target as LinearLayout
            else -> target as ConstraintLayout
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun findLayer(layerId: String): MapTileProvider? {
        // Linear search that returns the first provider with that layerId, or null; store must
        // hold the list made by the MapViewModel constructor.
        return (store as ArrayList<MapTileProvider>).firstOrNull { it.layerId == layerId }
    }

    fun parseApRecord(parts: Array<String>) {
        Log.d("UNICORE", "Parse Slant AP")
        val info = CorrectionInfo()
        info.timestamp = System.currentTimeMillis()
        // parts needs at least 12 entries or an ArrayIndexOutOfBoundsException is thrown. valid is
        // true only when parts[0] parses to exactly 1, parts[1] is not read, and each unparsable
        // number becomes 0.0, so an empty parts[4] gives value2 = 0.0.
        info.valid = (parts[0].toIntOrNull() ?: 0) == 1
        parts[2].toIntOrNull()
        parts[3].toIntOrNull()
        info.value2 = parts[4].toDoubleOrNull() ?: 0.0
        info.value3 = parts[5].toDoubleOrNull() ?: 0.0
        info.value4 = parts[6].toDoubleOrNull() ?: 0.0
        info.value5 = parts[7].toDoubleOrNull() ?: 0.0
        info.value6 = parts[8].toDoubleOrNull() ?: 0.0
        info.value7 = parts[9].toDoubleOrNull() ?: 0.0
        info.value8 = parts[10].toDoubleOrNull() ?: 0.0
        info.value9 = parts[11].toDoubleOrNull() ?: 0.0
        (store as GnssManager?)?.onSlantAp(info)
    }

    fun parseStatusRecord(parts: Array<String>) {
        Log.d("UNICORE", "Parse Slant Status")
        val status = TiltStatus()
        status.timestamp = System.currentTimeMillis()
        // Needs at least 5 entries; parts[3] is not read, and an unparsable percent or count
        // becomes 0.
        status.label = parts[0]
        parts[1].toIntOrNull()
        status.percent = parts[2].toIntOrNull() ?: 0
        status.count = parts[4].toIntOrNull() ?: 0
        (store as GnssManager?)?.onStatusUpdate(status)
    }

    /** Applies the stored z-order and visibility of the external layers to their loaded tile providers. */
    fun reloadLayerFeatures() {
        // Throws NullPointerException when no project is open.
        val layers = ProjectHelper.getExternalLayers(
                LoadingDialogs.openProject.value ?: LoadingDialogs.openProject.value!!)
        for (externalLayer in layers) {
            // External layers without a loaded provider are skipped.
            val provider = findLayer(externalLayer.uuid) ?: continue
            provider.setZIndex(externalLayer.zIndex)
            provider.setVisible(externalLayer.active)
        }
    }

    /**
     * Writes the layer's features and attributes to the DBF file; with perVertex, a feature's
     * record once for each of its points, in step with the vertices shapefile.
     */
    fun exportLayerToDbf(layer: MapLayer, perVertex: Boolean = false) {
        val dbfFile = store as File
        val exporter = target as ShapefileExporter
        val featureLayer = layer.layer
        // Build DBF-safe field names (max 10 chars) from attribute fields.
        // Longer names keep their first 8 chars plus a counter suffix.
        val dbfFieldMap = HashMap<String, String>()
        for (attrField in layer.attributeFields) {
            val sanitized = BaseExporter.sanitizeAttributeName(attrField.fieldName)
            // The counter is 1 plus the number of names already mapped that are longer than 8
            // characters and share the prefix. For example, "elevation_start" gives "elevatio_1",
            // and a later "elevation_end" finds that entry and gives "elevatio_2".
            if (sanitized.length > 10) {
                val prefix = sanitized.substring(0, 8)
                var counter = 1
                for (entry in dbfFieldMap) {
                    if (entry.value.length > 8 && entry.value.substring(0, 8) == prefix) {
                        counter++
                    }
                }
                dbfFieldMap[attrField.fieldName] = "${prefix}_$counter"
            } else {
                dbfFieldMap[attrField.fieldName] = sanitized
            }
        }

        // Build field list
        val fields = mutableListOf<Field>()
        // Column order is fixed: the four common fields, then the geometry fields, then one column
        // per attribute in attributeFields order; records are keyed by these names.
        fields.add(Field("_ID", Type.NUMBER, 10))
        fields.add(Field("_NAME", Type.CHARACTER, 254))
        fields.add(Field("_REMARKS", Type.CHARACTER, 254))
        fields.add(Field("_REC_TIME", Type.CHARACTER, 254))

        // Drawn point layers omit the five GNSS quality columns, so drawn and recorded point
        // layers differ by five columns.
        val isDrawn = featureLayer.drawn
        // Geometry type by ordinal: 0 point, 1 line, 2 polygon.
        when (featureLayer.geometryType.ordinal) {
            0 -> {
                // FLOAT fields take a width of 20 and a decimal count, here 10 for coordinates and
                // 4 for the other measures.
                fields.add(Field("_LATITUDE", Type.FLOAT, 20, 10))
                fields.add(Field("_LONGITUDE", Type.FLOAT, 20, 10))
                fields.add(Field("_ELEVATION", Type.FLOAT, 20, 4))
                fields.add(Field("_ORTHO_HT", Type.FLOAT, 20, 4))
                if (!isDrawn) {
                    fields.add(Field("_FIX_ID", Type.FLOAT, 20, 4))
                    fields.add(Field("_H_ACC", Type.FLOAT, 20, 4))
                    fields.add(Field("_V_ACC", Type.FLOAT, 20, 4))
                    fields.add(Field("_SPEED", Type.FLOAT, 20, 4))
                    fields.add(Field("_BEARING", Type.FLOAT, 20, 4))
                }
            }
            1 -> {
                fields.add(Field("_LENGTH", Type.FLOAT, 20, 4))
            }
            2 -> {
                fields.add(Field("_LENGTH", Type.FLOAT, 20, 4))
                fields.add(Field("_AREA", Type.FLOAT, 20, 4))
            }
            else -> throw NoWhenBranchMatchedException()
        }
        for (attrField in layer.attributeFields) {
            when (attrField.dataType) {
                AttributeType.Numeric -> {
                    // Numeric attributes become FLOAT columns with six decimals; every other type
                    // is a 254-character text column.
                    fields.add(Field(dbfFieldMap[attrField.fieldName], Type.FLOAT, 20, 6))
                }
                else -> {
                    fields.add(Field(dbfFieldMap[attrField.fieldName], Type.CHARACTER, 254))
                }
            }
        }

        try {
            // Any previous file is deleted first, so the table is created empty.
            deleteFile(dbfFile)
            val table = Table(dbfFile, Version.DBASE_4, fields)
            table.open(IfNonExistent.CREATE)

            for (featureWithData in layer.features) {
                val points = featureWithData.points
                val feature = featureWithData.feature
                // Features without points get no record at all.
                if (points.isEmpty()) continue

                val recordValues = mutableMapOf<String, np.com.softwel.swmaps.libs.dbflib.Value>()
                recordValues["_ID"] = NumberValue(feature.rowId)
                recordValues["_NAME"] = StringValue(feature.name)
                recordValues["_REMARKS"] = StringValue(feature.remarks.trim())
                // Recording time of the last point.
                recordValues["_REC_TIME"] = StringValue(UnitFormatter.formatTimestamp(points.last().time))

                when (featureLayer.geometryType.ordinal) {
                    0 -> {
                        // A point feature's values come from its first point; coordinates are
                        // rounded to 9 decimals, and heights, accuracies, speed and bearing to 3.
                        val point = points.first()
                        recordValues["_LATITUDE"] = NumberValue(DisplayScale.round(point.lat, 9))
                        recordValues["_LONGITUDE"] = NumberValue(DisplayScale.round(point.lon, 9))
                        recordValues["_ELEVATION"] = NumberValue(DisplayScale.round(point.elv, 3))
                        recordValues["_ORTHO_HT"] = NumberValue(DisplayScale.round(point.orthoHeight, 3))
                        if (!isDrawn) {
                            recordValues["_FIX_ID"] = NumberValue(point.fixQuality)
                            recordValues["_H_ACC"] = NumberValue(DisplayScale.round(point.accuracyH, 3))
                            recordValues["_V_ACC"] = NumberValue(DisplayScale.round(point.accuracyV, 3))
                            recordValues["_SPEED"] = NumberValue(DisplayScale.round(point.speed, 3))
                            recordValues["_BEARING"] = NumberValue(DisplayScale.round(point.bearing, 3))
                        }
                    }
                    1 -> {
                        // Length and area are written in the units that featureWithData returns,
                        // rounded to 3 decimals.
                        val lengthM = featureWithData.length()
                        recordValues["_LENGTH"] = NumberValue(DisplayScale.round(lengthM, 3))
                    }
                    2 -> {
                        val lengthM = featureWithData.length()
                        recordValues["_LENGTH"] = NumberValue(DisplayScale.round(lengthM, 3))
                        val areaSqM = featureWithData.area()
                        recordValues["_AREA"] = NumberValue(DisplayScale.round(areaSqM, 3))
                    }
                    else -> throw NoWhenBranchMatchedException()
                }

                // Attribute values, typed by the ordinal of their data type.
                for (attrValue in featureWithData.attributeValues) {
                    // first throws NoSuchElementException if a value's fieldId has no matching
                    // field in the layer, which aborts the export through the catch below.
                    val field = layer.attributeFields.first { it.uuid == attrValue.fieldId }
                    val value = attrValue.value
                    val shpFieldName = dbfFieldMap[field.fieldName]!!

                    when (attrValue.dataType.ordinal) {
                        0, 2, 3 -> {
                            // String-valued types are written trimmed.
                            recordValues[shpFieldName] = StringValue(value.trim())
                        }
                        1 -> {
                            // A numeric value that does not parse leaves its column unset in the
                            // record.
                            val numVal = value.toDoubleOrNull()
                            if (numVal != null) recordValues[shpFieldName] = NumberValue(numVal)
                        }
                        // Media types get a "/Media/" prefix.
                        4, 5, 6 -> {
                            // Blank media values are left unset.
                            if (value.isNotBlank()) {
                                recordValues[shpFieldName] = StringValue("/Media/" + value)
                            }
                        }
                        else -> throw NoWhenBranchMatchedException()
                    }
                }

                // The same value map is written as identical records: a line with 4 points and
                // perVertex true yields 4 records, otherwise 1.
                repeat(if (perVertex) points.size else 1) { table.addRecord(Record(recordValues)) }
            }

            // The table is closed before the field map is saved; the map's keys are the layer's
            // original field names and its values the DBF column names.
            table.close()

            // Save the field name mapping.
            exporter.fieldMap.dumpLayerFields(featureLayer, HashMap<String, Any>(dbfFieldMap))

        } catch (e: Exception) {
            // Export failures are printed and then passed on to the caller.
            e.printStackTrace()
            throw e
        }
    }

    companion object {
        /** Element of a row-major 3x3 matrix. */
        @JvmStatic
        fun matrixAt(da: DoubleArray, row: Int, col: Int): Double {
            // Row-major index: row 1, column 2 maps to 1*3+2 = 5.
            return da[row * 3 + col]
        }

        @JvmStatic
        fun setMatrixAt(row: Int, da: DoubleArray, col: Int, value: Double) {
            // The argument order is row, array, column, unlike matrixAt.
            da[row * 3 + col] = value
        }

        /** Multiplies the 3x3 matrix [r] by the vector [v]. */
        @JvmStatic
        fun rotate(r: DoubleArray, v: Vec3): Vec3 {
            // Each output component is the dot product of one matrix row with v; with the identity
            // matrix, v comes back unchanged.
            val x = matrixAt(r, 0, 0) * v.x + matrixAt(r, 0, 1) * v.y + matrixAt(r, 0, 2) * v.z
            val y = matrixAt(r, 1, 0) * v.x + matrixAt(r, 1, 1) * v.y + matrixAt(r, 1, 2) * v.z
            val z = matrixAt(r, 2, 0) * v.x + matrixAt(r, 2, 1) * v.y + matrixAt(r, 2, 2) * v.z
            return Vec3(x, y, z)
        }
    }
}
