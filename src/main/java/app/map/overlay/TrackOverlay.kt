/*
 * Renders saved tracks as a tile overlay and answers taps on them. loadTracks reads each track's
 * points, projects them to Mercator, and computes bounds and chainage marker positions with their
 * spacing. It stores the results as MapTrack entries in the shared tracks list. For each tile,
 * draw first checks whether any track or marker reaches it, then clips and strokes the lines and
 * draws rotated chainage labels. findNearby and buildTrackItem turn loaded tracks into info
 * pointers, so both find nothing until loadTracks has filled the list, which every reader touches
 * under its monitor.
 */
package app.map.overlay

import app.callbacks.requireValue
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polyline
import com.google.maps.android.SphericalUtil

import app.db.ProjectDatabase

import app.data.model.AttributeEntry
import app.data.model.Track
import app.data.model.TrackPoint

import app.callbacks.LoadingDialogs
import app.callbacks.Prefs
import app.callbacks.UnitFormatter

import app.context.ProjectHelper

import app.geo.GeoUtils

import app.geo2.GeoBounds

import app.map2.MapPolyline

import app.map.labels.MapChainagePoint

import app.feature.DrawableOverlay
import app.feature.MapTile

import app.io.getStringColumn

import app.map4.EntityType
import app.map4.MapEntityInfoPointer
import app.map4.MapViewModel

import tracking.TrackRecorder

import np.com.softwel.swmaps.R

import kotlin.math.abs
import kotlin.math.ceil

class TrackOverlay(val viewModel: MapViewModel) : DrawableOverlay {
    private var visible = true
    /**
     * Starts very high, so this overlay sorts above overlays with ordinary z-index values until
     * setZIndex changes it.
     */
    private var zIndex = 100000
    override fun getZIndex() = zIndex
    override fun setZIndex(zIndex: Int) { this.zIndex = zIndex }

    override fun getName() = "[TRACKS]"
    private val pendingTiles = arrayListOf<MapTile>()
    override fun getItems(): ArrayList<MapTile> = pendingTiles

    override fun setVisible(visible: Boolean){
        this.visible = visible
    }

    val tracks = arrayListOf<MapTrack>()

    private val linePaint = Paint().apply {
        // Half of 4.5 scaled by quality: a scale of 2 gives a 4.5 px stroke.
        strokeWidth = 4.5f * Prefs.getGraphicsQualityScale() / 2
        style = Paint.Style.STROKE

        isAntiAlias = true
        isDither = true
        isFilterBitmap = true
    }

    private val textPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        isDither = true

        isFilterBitmap = true
        textSize = 15f * Prefs.getGraphicsQualityScale()

        isFilterBitmap = true
    }

    /**
     * Returns null when the uuid is not among the loaded tracks. The position is left at (0,0) and
     * the bounding box carries the location; findNearby overwrites the position with a vertex.
     */
    fun buildTrackItem(uuid: String) : MapEntityInfoPointer? {
        val renderData = tracks.firstOrNull { it.track.uuid ==  uuid} ?: return null
        val track = renderData.track

        // Uses the activity while it is still referenced, otherwise the application context.
        val thumbnail = ContextCompat.getDrawable(
            viewModel.activityRef.get() ?: ProjectHelper.getAppContext(), R.drawable.baseline_track_24)?.toBitmap()

        return MapEntityInfoPointer(label =track.name,
            entityType = EntityType.Track,
            featureId = track.uuid,
            icon = thumbnail,
            position = LatLng(0.0,0.0),
            boundingBox = renderData.bounds
        )
    }

    /**
     * Passing a preloaded point map skips regrouping the points from the database; otherwise they
     * are grouped here.
     */
    fun loadTracks(db: ProjectDatabase?,loadedTrackPointsMap: HashMap<String,ArrayList<TrackPoint>>?) {
        Log.e("MAP", "Loading Tracks")
        // The list is cleared before the null check, so a null database leaves no tracks drawn.
        synchronized(tracks) { tracks.clear() }
        if (db ==  null)
            return

        val tracksList = GeoUtils.loadTracks(db)
        val emptyTracks = arrayListOf<Track>()

        val loadedTrackPointsMap = loadedTrackPointsMap ?: GeoUtils.groupPointsByLayer(db)

        for (it in tracksList) {
            // The track being recorded right now is never added to the list.
            if (it.uuid == TrackRecorder.currentTrack?.uuid)
                continue

            // A track with no entry in the map is skipped and not deleted.
            val trackPoints = loadedTrackPointsMap[it.uuid] ?: continue

            // A single point cannot form a line, so tracks with 0 or 1 points are queued for point
            // deletion below.
            if (trackPoints.size < 2)
            {
                emptyTracks.add(it)
                continue
            }

            val polylinePoints =
                ArrayList(trackPoints.map { point ->
                    GeoUtils.latLonToMercator(point.lat, point.lon)
                })

            val track = MapPolyline(polylinePoints, false)

            val boundingBox = GeoBounds(polylinePoints)

            val latLngPoints = arrayListOf<LatLng>()
            polylinePoints.forEach{ pt ->
                latLngPoints.add(GeoUtils.mercatorToLatLng(pt))
            }
            // Reads the currently open project, not the db argument, and queries project_info
            // again for every track.
            val projectDb = LoadingDialogs.openProject.value as ProjectDatabase?
                ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase

            val projectInfo = arrayListOf<AttributeEntry>()
            projectDb.rawQuery("SELECT * FROM project_info")?.let { cursor ->
                if (cursor.moveToFirst()) {
                    do {
                        projectInfo.add(AttributeEntry(cursor.getStringColumn("attr"), cursor.getStringColumn("value")))
                    } while (cursor.moveToNext())
                }
                cursor.close()
            }

            // The chainage interval is kept in display units and falls back to 50 when the setting
            // is missing or not a number.
            var interval = projectInfo.firstOrNull { item ->
                item.attributeName == "chInterval"
            }?.value?.toDoubleOrNull() ?: 50.0

            // Metric keeps the interval as metres; any other unit treats it as feet and multiplies
            // by 0.3048 to get metres.
            val conversion =
                if (Prefs.prefs.getString("pref_length_unit",Prefs.getResString(R.string.v_meters_kilometers)) == Prefs.getResString(R.string.v_meters_kilometers))
                    1.0 else  0.3048

            // distances[i] is the cumulative spherical length in metres from the first point to
            // point i.
            val distances = mutableListOf(0.0)
            for (i in 1 until latLngPoints.size) {
                val segmentDist = SphericalUtil.computeDistanceBetween(latLngPoints[i - 1], latLngPoints[i])
                distances.add(distances.last() + segmentDist)
            }
            val totalLengthM = distances.last()
            val maxPoints = 500
            val roughSpacing = totalLengthM / conversion / maxPoints

            // Caps markers near 500 per track. For a 60 km metric track, roughSpacing is 120,
            // which exceeds 50, so the interval becomes 120. A 10 km track gives 20 and keeps 50.
            // Rounding down to tens can push the count slightly over 500.
            interval = if (roughSpacing < interval) interval else (roughSpacing / 10).toInt() * 10.0

            val intervalDistance = interval * conversion

            val chainagePoints = arrayListOf<MapChainagePoint>()
            for (i in 1 until latLngPoints.size) {
                val latLng1 = latLngPoints[i - 1]
                val latLng2 = latLngPoints[i]
                val chnm1 = distances[i - 1]
                val chnm2 = distances[i]

                // Interpolate points along this segment
                var rx = ceil(chnm1/intervalDistance) * intervalDistance
                while (rx < chnm2) {
                    // Zero chainage is skipped here because the start marker is added separately
                    // below.
                    if (rx != 0.0) {
                        val fraction = (rx - chnm1) / (chnm2 - chnm1)
                        val intermediate = SphericalUtil.interpolate(latLng1, latLng2, fraction)
                        var rotation = SphericalUtil.computeHeading(latLng1, latLng2)
                        // Headings between 90 and 270 degrees get 180 added, turning those labels
                        // to face the opposite way.
                        if (rotation in 90.0..270.0)
                            rotation += 180

                        chainagePoints.add(MapChainagePoint(GeoUtils.latLngToMercator(intermediate), rotation,rx))
                    }
                    rx += intervalDistance
                }
            }

            // End and start markers are added only when at least one interior marker exists. The
            // end marker is appended first, so first() still refers to an interior marker and
            // supplies its rotation.
            if (chainagePoints.isNotEmpty() && latLngPoints.isNotEmpty())
            {
                chainagePoints.add(MapChainagePoint(GeoUtils.latLngToMercator(latLngPoints.last()), chainagePoints.last().rotation, totalLengthM))
                chainagePoints.add(MapChainagePoint(GeoUtils.latLngToMercator(latLngPoints.first()), chainagePoints.first().rotation, 0.0))

            }

            // Each track gets its own Paint copies, because draw changes color and text size per
            // track and would otherwise alter the shared templates.
            synchronized(tracks) {
                tracks.add(
                    MapTrack(
                        it.color,
                        track,
                        boundingBox,
                        it,
                        trackPoints,
                        chainagePoints,
                        Paint(linePaint),
                        Paint(textPaint)
                    )
                )
            }
        }

        // Delete empty tracks
        emptyTracks.forEach {
            // Deletes only the points of tracks with fewer than two points, using the open project
            // rather than the db argument.
            val db = LoadingDialogs.openProject.value as ProjectDatabase?
                ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase
            it.deletePoints(db)
        }
        Log.e("MAP", "Loading Tracks Complete")
    }


    /**
     * Despite its name, this returns the union of every loaded track's bounds and the points of
     * the polyline field, all in Mercator.
     */
    override fun getStyle(): GeoBounds {
        val box = GeoBounds()
        // Iterates a snapshot so the lock is not held while extending the box.
        for (t in synchronized(tracks) { tracks.toList() }) {
            box.extend(t.bounds)
        }

        polyline?.let { polyline ->
            polyline.points?.let { points ->
                val polyBox = ArrayList(points.map {
                    GeoUtils.latLonToMercator(it.latitude, it.longitude)
                })

                polyBox.forEach {
                    box.extendPoint(it)
                }
            }
        }
        return box
    }

    /**
     * Only getStyle reads this in the code shown, adding its points to the returned bounds.
     */
    var polyline: Polyline? = null

    override fun draw(
        canvas: Canvas,
        tile: MapTile
    ) {
        val tileBounds = tile.bounds
        val zoomLevel = tile.zoomLevel

        if (!visible)
            return

        // This local shadows the field. It records whether anything touches this tile, so tiles
        // with nothing to draw return early.
        var visible = false
        trackLoop@
        for (t in synchronized(tracks) { tracks.toList() }) {
            // Padded bounds let lines that only touch the tile margin still count.
            if (tile.paddedBounds.intersects(t.bounds)) {
                visible = true
                break@trackLoop
            }

            if (Prefs.prefs.getBoolean("pref_show_chainage",false) && zoomLevel >= 16)
                chainageLoop@
                for (chainagePoint in t.chainagePoints) {
                    // A marker within 200 Mercator units of the tile also counts, so labels
                    // spilling over the tile edge are not cut off.
                    if (chainagePoint.location.x - 200 > tileBounds.maxX ||
                        tileBounds.minX > chainagePoint.location.x + 200 ||
                        chainagePoint.location.y - 200 > tileBounds.maxY ||
                        tileBounds.minY > chainagePoint.location.y + 200) {
                        continue@chainageLoop
                    }
                    visible = true
                    break@trackLoop
                }

        }

        if (!visible)
            return

        for (t in synchronized(tracks) { tracks.toList() }) {
            val bounds = t.bounds
            val chainagePaint = t.chainagePaint
            val trackPaint = t.trackPaint

            // Drawing uses the unpadded tile bounds and clips the line to them, producing one
            // segment per stretch inside the tile.
            if (tileBounds.overlaps(bounds)){
                val clipped = GeoUtils.splitLineByBounds(tileBounds, t.line.points)
                trackPaint.color = t.color
                for (segment in clipped) {
                    // Each clipped segment is converted to tile pixels and stroked as a single
                    // path.
                    val px = segment.map { tile.worldToPixel(it) }
                    val path = Path().apply {
                        moveTo(px[0].x.toFloat(), px[0].y.toFloat())
                        for (i in 1 until segment.size) {
                            lineTo(px[i].x.toFloat(), px[i].y.toFloat())
                        }
                    }
                    canvas.drawPath(path, trackPaint)
                }
            }

            //TEXT
            val textScale = when(Prefs.prefs.getString("pref_ch_marker_size",Prefs.getResString(R.string.v_medium))){
                Prefs.getResString(R.string.v_very_large) -> 1.3f
                Prefs.getResString(R.string.v_large) -> 1.0f
                Prefs.getResString(R.string.v_medium) -> 0.8f
                Prefs.getResString(R.string.v_small) -> 0.7f
                Prefs.getResString(R.string.v_tiny) -> 0.5f
                else -> 1f
            }
            // For example, medium at a quality scale of 1 gives 9 × 0.8 = 7.2.
            chainagePaint.textSize = 9f * textScale * Prefs.getGraphicsQualityScale()
            chainagePaint.color = t.color
            if (Prefs.prefs.getBoolean("pref_show_chainage",false) && zoomLevel >= 16) {
                textLoop@
                for (textVertex in t.chainagePoints) {
                    if (textVertex.location.x - 200 > tileBounds.maxX ||
                        tileBounds.minX > textVertex.location.x + 200 ||
                        textVertex.location.y - 200 > tileBounds.maxY ||
                        tileBounds.minY > textVertex.location.y + 200) {
                        continue@textLoop
                    }

                    val convertedLength = textVertex.chainage
                    val lengthUnit = Prefs.getLengthUnit()

                    // Chainage is stored in metres. In metric, 2,500 m uses the three-decimal km
                    // format and 800 m the integer m format. In feet/miles, 2,000 m is about 6,562
                    // ft, at least 5,280, so it becomes about 1.243 mi. Any other unit falls back
                    // to three-decimal metres.
                    val label =
                        if (lengthUnit == UnitFormatter.getResourceString(R.string.v_meters_kilometers))
                            if (abs(convertedLength) >= 1_000_000) "${UnitFormatter.integerFormat.format(convertedLength/1000)}km"
                            else if (abs(convertedLength) >= 100_000) "${UnitFormatter.oneDecimalFormat.format(convertedLength/1000)}km"
                            else if (abs(convertedLength) >= 10_000) "${UnitFormatter.twoDecimalFormat.format(convertedLength/1000)}km"
                            else if (abs(convertedLength) >= 1_000) "${UnitFormatter.threeDecimalFormat.format(convertedLength/1000)}km"
                            else "${UnitFormatter.integerFormat.format(convertedLength)}m"
                        else if (lengthUnit == UnitFormatter.getResourceString(R.string.v_feet_miles)) {
                            val convertedFt = convertedLength/0.3048
                            if (abs(convertedFt) >= 5280)
                                "${UnitFormatter.threeDecimalFormat.format(convertedFt/5280)}mi"
                            else "${UnitFormatter.integerFormat.format(convertedFt)}ft"
                        }
                        else "${UnitFormatter.threeDecimalFormat.format(convertedLength)}m"

                    val px =  tile.worldToPixel(textVertex.location)
                    val pxX = px.x.toFloat()
                    val pxY = px.y.toFloat()
                    canvas.drawCircle(pxX,pxY,3f*Prefs.getGraphicsQualityScale(),chainagePaint)
                    // Ascent is negative, so passing -textY as the baseline centres the text
                    // vertically on the marker.
                    val textY = (chainagePaint.descent() + chainagePaint.ascent()) / 2

                    // Translating then rotating lays the label along the segment heading, starting
                    // just right of the dot. Restore undoes the change for the next marker.
                    canvas.save()
                    canvas.translate(pxX,pxY)
                    canvas.rotate(textVertex.rotation.toFloat())
                    canvas.drawText(label, 4f*Prefs.getGraphicsQualityScale() , -textY, chainagePaint)
                    canvas.restore()
                }
            }
        }
    }

    /**
     * The threshold is compared with the distance in Mercator units returned as first by
     * nearestPointOnPolyline. The reported vertex is then the one with the smallest spherical
     * distance to the tap.
     */
    override fun findNearby(
        center: LatLng,
        threshold: Double
    ): ArrayList<MapEntityInfoPointer> {
        val centerPoint = GeoUtils.latLngToMercator(center)
        val matchedItems = arrayListOf<MapEntityInfoPointer>()

        // The lock is held for the whole scan. buildTrackItem's lookup runs in the same thread,
        // and Kotlin's synchronized is reentrant, so it does not block.
        synchronized(tracks){
            tracks.forEach {
                if ((ProjectHelper.nearestPointOnPolyline(centerPoint,  it.line.points).first) < threshold){
                    it.vertices.minByOrNull { vertex ->
                        SphericalUtil.computeDistanceBetween(vertex.toLatLng(), center)
                    }?.let { vertex ->
                        buildTrackItem(it.track.uuid)?.let { item ->
                            item.vertexId = vertex.uuid
                            // Overrides the (0,0) position from buildTrackItem with the closest
                            // vertex.
                            item.position = vertex.toLatLng()
                            matchedItems.add(item)
                        }
                    }
                }
            }
        }
        // Returns at most one entry per track and an empty list when no track is within the
        // threshold.
        return matchedItems
    }
}
