/*
 * Draws one feature layer onto map tiles and answers point hit-tests for it. Features are loaded
 * from the open project database into FeatureOverlay objects. loadAttributes then assigns labels,
 * rebuilds each overlay's geometry and merges their bounds, and that chain must finish before draw
 * or findNearby can cull correctly. reload and reloadLayer refresh the FeatureLayer definition by
 * uuid and then repeat part of the chain.
 */
package app.map.overlay

import app.callbacks.requireValue
import android.graphics.Canvas
import android.os.Build
import android.util.Log
import app.callbacks.LoadingDialogs
import app.callbacks.Prefs
import app.data.model.AttributeValue
import app.data.model.FeatureLayer
import app.data.model.TrackPoint
import app.db.AttributeType
import app.db.ProjectDatabase
import app.feature.BitWriter
import app.feature.DrawableOverlay
import app.feature.MapTile
import app.geo.GeoUtils
import app.geo2.GeoBounds
import app.gnss.AppUtils
import app.icons.StyleIconRenderer
import app.io.getStringColumn
import app.context.ProjectHelper
import app.map4.MapEntityInfoPointer
import com.google.android.gms.maps.model.LatLng

class TrackLayer(
    var layer: FeatureLayer
) : DrawableOverlay {

    val features =
        ArrayList<FeatureOverlay>()

    /**
     * Visibility and z-order are copied from the layer once at construction; reload and
     * reloadLayer replace layer without touching them, so only the setters change them afterwards.
     */
    private var visible = layer.active
    private var bounds = GeoBounds()
    private var zIndex = layer.zIndex
    private val items =
        ArrayList<Any>()

    /**
     * Shared by every feature of the layer; PointItem caches its plain icon on this object, so
     * replacing it drops that cache.
     */
    var styles =
        StyleIconRenderer(layer)

    private val renderer = AppUtils

    fun loadAttributes() {

        val field =
            layer.labelFieldId

        // A blank field or the [REMARKS] marker needs no attribute lookup, so each feature
        // resolves its label from the field id alone.
        if (
            field.isBlank() ||
            field == "[REMARKS]"
        ) {

            // Parallel streams exist only from API 24, so older devices use a plain loop; on newer
            // ones setLabelField runs concurrently on different features.
            if (Build.VERSION.SDK_INT >= 24) {

                features
                    .parallelStream()
                    .forEach {

                        it.setLabelField(field)
                    }

            } else {

                for (feature in features) {
                    feature.setLabelField(field)

                }
            }

        } else {

            val db = LoadingDialogs.openProject.value
                ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase

            val values =
                ArrayList<AttributeValue>()

            // Every stored value for the label field is read once, and the same list goes to every
            // feature; a null cursor leaves the list empty, but it is still passed on.
            val cursor =
                db.rawQueryWithArgs(
                    "SELECT * FROM attribute_values WHERE field_id=?",
                    arrayOf(field)
                )

            if (cursor != null) {

                if (cursor.moveToFirst()) {

                    do {

                        // An unrecognised data_type falls back to Text, and the value is trimmed
                        // before it is stored.
                        values.add(
                            AttributeValue(
                                getStringColumn(
                                    cursor,
                                    "item_id"
                                ),
                                getStringColumn(
                                    cursor,
                                    "field_id"
                                ),
                                AppUtils.findIconType(
                                    getStringColumn(
                                        cursor,
                                        "data_type"
                                    )
                                ) ?: AttributeType.Text,
                                getStringColumn(
                                    cursor,
                                    "value"
                                ).trim()
                            )
                        )

                    } while (cursor.moveToNext())
                }

                cursor.close()
            }

            if (Build.VERSION.SDK_INT >= 24) {

                features
                    .parallelStream()
                    .forEach {

                        it.setLabelFromFields(
                            field,
                            values
                        )
                    }

            } else {

                for (feature in features) {

                    feature.setLabelFromFields(
                        field,
                        values
                    )
                }
            }
        }

        // Geometry is rebuilt after the labels are set, and updateBounds must come last because it
        // reads each feature's freshly rebuilt bounds.
        if (Build.VERSION.SDK_INT >= 24) {

            features
                .parallelStream()
                .forEach {
                    it.rebuildGeometry()
                }

        } else {

            features.forEach {
                it.rebuildGeometry()
            }
        }

        updateBounds()
    }

    fun reloadLayer() {

        // If the uuid lookup returns null the current definition is kept; styles is not rebuilt
        // here, unlike in reload.
        layer =
            ProjectHelper.findFeatureLayer(
                LoadingDialogs.openProject.value
                    ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase,
                layer.uuid
            ) ?: layer

        // Points are grouped across the whole project, and each feature of this layer takes its
        // own group by uuid in rebuildFeatures.
        rebuildFeatures(
            GeoUtils.groupPointsByLayer(
                LoadingDialogs.openProject.value
                    ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase
            )
        )
    }

    override fun getName(): String {
        return layer.uuid
    }

    fun rebuildFeatures(
        grouped:
        HashMap<
                String,
                ArrayList<TrackPoint>>
    ) {

        // Features are replaced wholesale; a feature with no entry in grouped gets null points,
        // and any overlay left without coordinates is dropped, so every kept overlay has at least
        // one.
        features.clear()

        for (feature in GeoUtils.loadFeaturesForLayer(
            LoadingDialogs.openProject.value
                ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase,
            layer.uuid
        )) {

            val overlay =
                FeatureOverlay(
                    this,
                    feature,
                    grouped[feature.uuid]
                )

            if (
                overlay.coordinates
                    .isNotEmpty()
            ) {
                features.add(overlay)
            }
        }

        loadAttributes()
    }

    /**
     * Only valid child bounds are merged, and invalid ones are logged and skipped; with no
     * features the layer keeps a freshly constructed GeoBounds.
     */
    fun updateBounds() {
        val result = GeoBounds()
        for (child in features) {
            if (child.bounds.isValid())
                result.extend(child.bounds)
            else
                Log.e("GenMapGeom", "${layer.uuid} invalid feature bounds")
        }
        bounds = result
    }

    override fun getItems(): ArrayList<Any> {
        return items
    }

    override fun getStyle(): GeoBounds {
        return bounds
    }

    override fun getZIndex(): Int {
        return zIndex
    }

    fun reload() {
        val refreshed =
            ProjectHelper.findFeatureLayer(
                LoadingDialogs.openProject.value
                    ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase,
                layer.uuid
            )

        // A null lookup result throws at the !!, whereas reloadLayer keeps the old layer; existing
        // features are kept, and only their labels, geometry and bounds are recomputed.
        layer = refreshed!!
        styles =
            StyleIconRenderer(refreshed)

        loadAttributes()
    }

    override fun draw(canvas: Canvas, tile: MapTile) {
        val clip = tile.paddedBounds
        // A hidden layer, or one whose merged bounds miss the padded tile, draws nothing; the
        // features that remain are then culled one by one.
        if (visible && clip.overlaps(bounds)) {
            val visibleFeatures = ArrayList<FeatureOverlay>()
            for (feature in features) {
                if (clip.overlaps(feature.bounds)) {
                    visibleFeatures.add(feature)
                }
            }
            if (visibleFeatures.isNotEmpty()) {
                // Both BitWriters are created per call, so whatever drawMarker and drawLabel
                // record in them lasts only for this tile.
                val labels = BitWriter()
                val occupied = BitWriter(32)
                var paint = styles.textPaint
                // Label scale × 8 × quality scale, e.g. 1.0 × 8 × 2.0 = 16; this writes to the
                // shared textPaint, so the size persists for later users of styles.
                paint.textSize = Prefs.getLabelSizeScale() * 8f * Prefs.getGraphicsQualityScale()
                // Chosen from the total feature count, not the visible count: 1999 features give
                // 12, and 2000 give 16.
                val labelSize = if (features.size < 2000) 12 else 16
                // Each feature draws its polygons, lines, markers and labels before the next
                // feature starts, so a later feature's areas can cover an earlier feature's
                // labels.
                for (feature in visibleFeatures) {
                    for (poly in feature.polygons) {
                        renderer.drawPolygonArea(
                            poly,
                            canvas,
                            tile,
                            styles
                        )
                    }
                    for (path in feature.lines) {
                        renderer.drawPolygons(
                            path,
                            canvas,
                            tile,
                            styles
                        )
                    }
                    for (marker in feature.points) {
                        renderer.drawMarker(
                            marker,
                            canvas,
                            tile,
                            labels,
                            labelSize
                        )
                    }
                    for (label in feature.shapes) {
                        renderer.drawLabel(
                            canvas,
                            tile,
                            label,
                            feature.label,
                            styles,
                            occupied
                        )
                    }
                }
            }
        }
    }

    override fun findNearby(
        location: LatLng,
        tolerance: Double
    ): ArrayList<MapEntityInfoPointer> {

        val results = ArrayList<MapEntityInfoPointer>()

        val center =
            GeoUtils.latLngToMercator(location)

        val area =
            GeoBounds(center, tolerance)

        for (feature in features) {

            if (
                feature.bounds.overlaps(area)
            ) {

                val matches =
                    ArrayList<
                            Pair<
                                    Double,
                                    PointItem>>()

                // Only point markers are tested, in 2D, so elevation is ignored. The test is
                // strict: with tolerance 5, a marker 3 east and 4 north of the center (distance 5)
                // is left out. Results are unsorted, in feature and then marker order.
                for (marker in feature.points) {
                    val pos =
                        marker.position.toVec2()

                    val difference =
                        pos.minus(center)

                    val distance =
                        difference.length()
                    if (distance < tolerance) {
                        matches.add(Pair(distance, marker))
                    }
                }

                for (match in matches) {
                    results.add(
                        match.second.toMarker(
                            location,
                            match.first
                        )
                    )
                }
            }
        }

        return results
    }

    override fun setZIndex(value: Int) {
        zIndex = value
    }

    /**
     * draw skips the layer when this is false, but findNearby does not check it.
     */
    override fun setVisible(value: Boolean) {
        visible = value
    }
}
