/*
 * Wraps one vertex of a feature as a tile marker. Each instance fixes a Mercator position and
 * three label strings when it is built. The tile renderer then asks it for a labelled or plain
 * icon and for its position. Icons come from the owning layer's StyleIconRenderer, reached through
 * feature.layer.styles. toMarker turns the point into a MapEntityInfoPointer for hit-test results.
 */
package app.map.overlay

import app.callbacks.Prefs
import app.callbacks.UnitFormatter
import app.data.model.TrackPoint
import app.db.GeometryType
import app.geo.GeoUtils
import app.geo2.Vec3
import app.icons.MarkerIcon
import app.icons.StyleIconRenderer
import app.map4.EntityType
import app.map4.MapEntityInfoPointer
import app.sources.TileMarker
import com.google.android.gms.maps.model.LatLng

class PointItem : TileMarker {

    val feature: FeatureOverlay
    val point: TrackPoint
    /**
     * x is the longitude in radians times 6378137 m, y comes from GeoUtils.latitudeToMercatorY and
     * z is the raw elevation; for example, longitude 90 gives x = π/2 × 6378137 ≈ 10018754.
     */
    val position: Vec3   // Mercator position
    var extraLabel: String? = null
    var pointNumberLabel: String = ""
    var elevationLabel: String = ""

    constructor(pointFeature: FeatureOverlay) {

        this.feature = pointFeature

        val coords = pointFeature.coordinates

        // With no coordinates the item sits at the origin with a default TrackPoint and setLabels
        // is never called, so both labels stay empty and extraLabel stays null.
        if (coords.isEmpty()) {
            point = TrackPoint()
            position = Vec3(0.0, 0.0, 0.0)
        } else {

            point = coords.first()

            val lat = point.lat
            val lon = point.lon
            val elv = point.elv

            position = Vec3(
                lon * Math.PI / 180.0 * 6378137.0,
                GeoUtils.latitudeToMercatorY(lat),
                elv
            )

            var text = ""

            // The preference picks ortho height or raw elevation for the top label, and a value of
            // exactly 0.0 leaves that label empty.
            if (Prefs.isLabelOrthoHeight()) {

                val orthoHeight = point.orthoHeight

                if (orthoHeight != 0.0) {
                    text = UnitFormatter.formatMeters(orthoHeight)
                }

            } else {

                if (elv != 0.0) {
                    text = UnitFormatter.formatMeters(elv)
                }
            }

            // The feature's label becomes the extra label and its rowId becomes the point-number
            // label.
            setLabels(
                text,
                pointFeature.label,
                pointFeature.rowId.toString()
            )
        }
    }

    constructor(
        feature: FeatureOverlay,
        point: TrackPoint,
        pointNumberLabel: String,
        extra: String?
    ) {

        this.feature = feature
        this.point = point

        var text = ""

        if (Prefs.isLabelOrthoHeight()) {

            val orthoHeight = point.orthoHeight

            if (orthoHeight != 0.0) {
                text = UnitFormatter.formatMeters(orthoHeight)
            }

        } else {

            val elv = point.elv

            if (elv != 0.0) {
                text = UnitFormatter.formatMeters(elv)
            }
        }

        // Same projection as the single-point constructor, but the labels come from the caller, so
        // extra may be null and pointNumberLabel is used exactly as given.
        position = Vec3(
            point.lon * Math.PI / 180.0 * 6378137.0,
            GeoUtils.latitudeToMercatorY(point.lat),
            point.elv
        )

        setLabels(
            text,
            extra,
            pointNumberLabel
        )
    }

    override fun getLabelIcon(): MarkerIcon {

        val styles = feature.layer.styles

        val displayPrefs = Prefs.prefs

        val showElevation = displayPrefs.getBoolean(
            "pref_show_elevation",
            true
        )

        val topLabel = if (showElevation) {
            elevationLabel
        } else {
            ""
        }

        val bottomLabel =
            if (displayPrefs.getBoolean(
                    "pref_show_point_number",
                    true
                )
            ) {
                pointNumberLabel
            } else {
                ""
            }

        // A non-null extraLabel takes the bottom slot whatever the point-number preference says;
        // both preferences default to true when unset.
        return if (extraLabel == null) {
            styles.createLabelIcon(
                topLabel,
                bottomLabel
            )
        } else {
            styles.createLabelIcon(
                topLabel,
                extraLabel!!
            )
        }
    }

    override fun getPlainIcon(): MarkerIcon {

        val styles = feature.layer.styles

        // The blank icon is cached on the layer's shared renderer, so every item of the layer
        // reuses it until TrackLayer.reload installs a new StyleIconRenderer.
        if (styles.icon == null) {

            styles.icon = styles.createLabelIcon("","")
        }
        return styles.icon!!
    }

    override fun getMercatorPosition(): Vec3 {
        return position
    }

    fun toMarker(
        position: LatLng,
        distance: Double
    ): MapEntityInfoPointer {

        val feat = feature
        val layer = feat.layer
        val fix = feat.geometryType

        val type =
            if (fix == GeometryType.Point) {
                EntityType.PointFeature
            } else {
                EntityType.Vertex
            }

        val layerName = layer.layer.name

        val icon =
            StyleIconRenderer(layer.layer)
                .createIconFor(fix)

        val path = point

        // Point features are labelled with the layer name and the underlying feature's rowId;
        // vertices use the overlay's rowId plus the vertex seq in brackets, e.g. "Roads 7 [3]".
        val label =
            if (fix == GeometryType.Point) {

                layerName +
                        " " +
                        feat.feature.rowId

            } else {

                layerName +
                        " " +
                        feat.rowId +
                        " [" +
                        path.seq +
                        "]"
            }

        return MapEntityInfoPointer(
            label,
            type,
            feat.fid,
            path.uuid,
            path.seq,
            layer.layer.uuid,
            "",
            icon,
            distance,
            LatLng(path.lat, path.lon)
        )
    }

    fun setLabels(elevLabel: String, extra: String?, ptNumberLabel: String) {
        elevationLabel = elevLabel
        extraLabel = extra
        pointNumberLabel = ptNumberLabel


    }


}
