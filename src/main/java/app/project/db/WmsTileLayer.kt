/*
 * Serves map tiles by building a WMS GetMap URL for each x, y and z tile. Capabilities are fetched
 * in the background at construction and retried from getTileUrl until a layer with a usable SRID
 * is stored; until then getTileUrl returns null. Tile bounds are computed in degrees and
 * transformed into the layer's CRS when it is not 4326. They are then written in the axis order
 * required by the server's WMS version.
 */
package app.project.db

import android.net.Uri
import android.util.Log
import app.data.model.ExternalLayer
import app.map4.MapViewModel
import crs.ProjectionUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mil.nga.proj.Projection
import mil.nga.proj.ProjectionFactory
import mil.nga.proj.ProjectionTransform
import org.locationtech.proj4j.ProjCoordinate
import java.net.MalformedURLException
import java.net.URL
import kotlin.math.atan
import kotlin.math.pow
import kotlin.math.sinh

class WmsTileLayer(
    map: MapViewModel,
    private val layer: ExternalLayer
) : CachedUrlTileProvider(map, layer.uuid, layer.cache) {

    /**
     * Written by the fetch coroutine and read by the threads that ask for tiles.
     */
    @Volatile
    private var wmsInfo: WmsLayerInfo? = null

    /**
     * The reference version at which axis order and the SRS/CRS parameter name change.
     */
    private val wmsVersion = WmsVersion("1.3.0")

    private var projectionTransform: ProjectionTransform? = null

    private var projection: Projection? = null

    /**
     * Prevents overlapping fetches; it is cleared after every attempt so that a later tile request
     * can retry.
     */
    private var loading = false

    init {
        loadCapabilities()
    }

    fun loadCapabilities() {
        if (!loading && wmsInfo == null) {
            loading = true
            CoroutineScope(Dispatchers.IO).launch {
                val layerInfo = WmsCapabilities.fetchCapabilities("${layer.fullPath}")
                if (!layerInfo.isNullOrEmpty()) {
                    // Only an exact match on the configured layer name counts; with no match, srid
                    // is -1 and nothing is stored.
                    val info = layerInfo.firstOrNull { it.layerName == layer.wmsLayerName }
                    val srid = info?.findSrid() ?: -1
                    // A layer served in another CRS than EPSG:4326 needs the transform from WGS84,
                    // set before wmsInfo since tiles are asked for from other threads. A layer in
                    // no CRS the app can project keeps no info and draws nothing.
                    if (srid != -1) {
                        projection = ProjectionFactory.getProjection(srid.toLong())
                        projectionTransform = ProjectionFactory.getProjection(4326L).getTransformation(projection)
                        wmsInfo = info
                    }
                }
                loading = false
            }
        }
    }

    override fun getMaxZoomLevel(): Int =
        21

    override fun getTileSize(): Int =
        256

    override fun getTileUrl(x: Int, y: Int, z: Int): URL? {
        if (wmsInfo == null)
            loadCapabilities()
        if (wmsInfo != null) {
            val srid = wmsInfo!!.findSrid()
            val format = wmsInfo?.Format?.replace("image/", "") ?: "png"
            // Worked example for z=1, x=0, y=0: zDivisor2 is 2, lower-left is (-180, 0), and
            // upper-right is (0, about 85.05), since atan(sinh(π)) in degrees is about 85.05.
            val zDivisor2 = 2.0.pow(z.toDouble())
            val lowerLeft = ProjCoordinate(
                x / zDivisor2 * 360.0 - 180.0,
                atan(sinh((1 - 2 * (y + 1) / zDivisor2) * Math.PI)) * 180.0 / Math.PI
            )
            val upperRight = ProjCoordinate(
                (x + 1) / zDivisor2 * 360.0 - 180.0,
                atan(sinh((1 - 2 * y / zDivisor2) * Math.PI)) * 180.0 / Math.PI
            )
            val wmsVersionObj = WmsVersion(wmsInfo!!.WmsVersion)
            // EPSG:4326 bounds need no transform, only the axis order for the version.
            var boundingBox = if (srid == 4326) {
                if (wmsVersionObj < wmsVersion) {
                    // lon,lat order before version 1.3
                    "${lowerLeft.x},${lowerLeft.y},${upperRight.x},${upperRight.y}"
                } else {
                    // lat,lon order from version 1.3
                    "${lowerLeft.y},${lowerLeft.x},${upperRight.y},${upperRight.x}"
                }
            } else {
                // latLon to some other crs
                val point1 = projectionTransform!!.transform(lowerLeft)
                val point2 = projectionTransform!!.transform(upperRight)
                // Only projections for which ProjectionUtils.isRoundTrip is true get the
                // version-dependent swap.
                if (ProjectionUtils.isRoundTrip(projection!!)) {
                    if (wmsVersionObj < wmsVersion) {
                        // x,y order before version 1.3
                        "${point1.x},${point1.y},${point2.x},${point2.y}"
                    } else {
                        // y,x order from version 1.3
                        "${point1.y},${point1.x},${point2.y},${point2.x}"
                    }
                } else {
                    // x,y order for any version
                    "${point1.x},${point1.y},${point2.x},${point2.y}"
                }
            }
            // The projection parameter is named SRS before version 1.3 and CRS from 1.3.
            val srsCrs = if (wmsVersionObj < wmsVersion) {
                "SRS"
            } else {
                "CRS"
            }
            // buildUpon keeps any query already present in fullPath, and appendQueryParameter
            // encodes each value.
            val uri = Uri.parse(layer.fullPath).buildUpon()
                .appendQueryParameter("SERVICE", "WMS")
                .appendQueryParameter("VERSION", wmsInfo!!.WmsVersion)
                .appendQueryParameter("REQUEST", "GetMap")
                .appendQueryParameter("BBOX", boundingBox)
                .appendQueryParameter(srsCrs, "EPSG:$srid")
                .appendQueryParameter("LAYERS", layer.wmsLayerName)
                .appendQueryParameter("FORMAT", "image/${format}")
                .appendQueryParameter("TRANSPARENT", "true")
                .appendQueryParameter("WIDTH", "${getTileSize()}")
                .appendQueryParameter("HEIGHT", "${getTileSize()}")
                .appendQueryParameter("STYLES", "")
                .build()
            // A URL that cannot be parsed makes this tile null instead of throwing.
            return try {
                val url = uri.toString()
                Log.e("WMS_URL", url)
                URL(url)
            } catch (e: MalformedURLException) {
                null
            }
        }
        return null
    }
}
