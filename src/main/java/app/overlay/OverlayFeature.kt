/*
 * Places one point of an overlay layer on the map: its position is converted to Mercator meters
 * once, at construction, and its icons come from the layer's cached style.
 */
package app.overlay

import app.geo.GeoUtils
import app.geo2.LatLngAlt
import app.geo2.Vec3
import app.icons.MarkerIcon
import app.sources.TileMarker

class OverlayFeature(val feature: OverlayLayer, pt:LatLngAlt =LatLngAlt()):TileMarker {
    /**
     * X is longitude in radians times 6378137 m, so longitude 180 gives about 20,037,508 m; Y
     * comes from GeoUtils, and altitude passes through unchanged.
     */
    val shape = Vec3(pt.lng.times(Math.PI).div(180.0).times(6378137.0), GeoUtils.latitudeToMercatorY(pt.lat), pt.alt)
    var label:String = ""
    override fun getLabelIcon(): MarkerIcon {
        if(label.isBlank()) return getPlainIcon()
        return feature.getCachedStyle().createLabelIcon("",label)
    }

    override fun getPlainIcon():MarkerIcon{
        val tc = feature.getCachedStyle()
        if(tc.icon==null) {
            tc.icon = tc.createLabelIcon("","")
        }
        return tc.icon!!

    }

    override fun getMercatorPosition(): Vec3 {
        return shape
    }


    init {
        label = feature.infoText
    }
}
