/*
 * Builds a KML document from the project data read by the base exporter. It writes the result
 * either as a plain .kml file or as a zipped .kmz that also holds attached media and icon images.
 * export() first resets its buffers. It then fills separate line lists for photo placemarks,
 * tracks and track vertices, each layer's styles and features, and feature vertices. Finally it
 * joins those lists into one document in a fixed folder order. The description builders turn
 * features and points into CDATA HTML for balloon text, and coordinatesOf renders
 * lon,lat,elevation tuples. The kml/kmz choice decides whether point styles reference remote icon
 * images or bundled files/icons paths.
 */
package app.export2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

import androidx.core.content.ContextCompat

import app.callbacks.StorageDirs
import app.callbacks.UnitFormatter
import app.data.model.TrackPoint
import app.db.AttributeType
import app.export.BaseExporter
import app.export.DataExportSettings
import app.export.MapFeature
import app.export.MapLayer
import app.gnss.AppUtils
import app.gnss3.FixType
import app.icons.StyleIconRenderer
import app.io.colorToHexString
import app.io.deleteFile

import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlin.NoWhenBranchMatchedException
import kotlin.text.Charsets

import np.com.softwel.swmaps.R

/**
 * Keeps the document being built as lists of lines in its fields. These carry the output from the
 * building phase of export() to the writing phase. export() is the only public member, and the
 * description builders are called only from it.
 */
class KmlExporter(
    private val context: Context,
    settings: DataExportSettings
) : BaseExporter(settings) {

    /**
     * True when the extension is "KML" in any letter case. Any other extension takes the zipped
     * branch and uses relative icon paths.
     */
    private val kmlFormat: Boolean = settings.extension.equals("KML", true)

    /**
     * Reset to 0 at the start of each export. Only track style ids read it. Layers are processed
     * after tracks, so the increments made per written feature never change an id within one
     * export.
     */
    private var styleCount = 0

    /**
     * Keyed by layer name, so two layers with the same name share one entry and the later one
     * replaces the earlier list. Each list starts with the layer's two Style blocks, followed by
     * its placemarks. Because it is a HashMap, layer folders come out in hash order rather than
     * layer order.
     */
    private val layerFolders = HashMap<String, ArrayList<String>>()
    /**
     * An entry is created for every layer only when feature vertices are enabled. An empty map
     * therefore means the "Feature Vertices" folder is left out.
     */
    private val vertexFolders = HashMap<String, ArrayList<String>>()

    /**
     * Track styles and track line placemarks. This list is swapped for a fresh one whenever tracks
     * or track points are enabled.
     */
    private var trackLines = ArrayList<String>()
    /**
     * Keyed by track name, so a later track with the same name overwrites the vertex list of an
     * earlier one.
     */
    private val trackVertexFolders = HashMap<String, ArrayList<String>>()

    /**
     * Media files copied into the kmz under files/ by their base name. The kml branch does not use
     * them.
     */
    private var attachedFiles = ArrayList<File>()
    private var photoPlacemarks = ArrayList<String>()

    /**
     * The finished document, one entry per output line. Each line later gets '&' escaped and CRLF
     * appended.
     */
    private var docLines = ArrayList<String>()


    /* ================= DESCRIPTION BUILDERS ================= */

    private fun featureDescription(layer: MapLayer, feature: MapFeature): String {

        val feat = feature.feature
        val geoLayer = layer.layer
        val fields = layer.attributeFields
        val values = feature.attributeValues
        val points = feature.points

        // A feature with no points gets an empty description, and no attribute lookups are made
        // for it.
        if (points.isEmpty()) {
            return ""
        }

        // Fix quality comes from the first point only. It is printed only for single-point
        // features whose fix is not Invalid.
        val fixType = AppUtils.fromCode(points.first().fixQuality)
        // CDATA lets the HTML tags sit inside the KML description without XML escaping.
        var s = " <![CDATA["
        s += "<h4>Layer: ${geoLayer.name}</h4>"
        s += "<h4>Feature ID: ${feat.uuid}</h4>"
        s += "<p>Remarks: ${feat.remarks}</p>"
        if (points.size == 1 && fixType != FixType.Invalid) {
            s += "<p>Fix Quality: ${fixType.name}</p>"
        }
        if (fields.isNotEmpty()) {
            s += "<table border='1'>"
            fields.forEach { field ->
                val value = values.firstOrNull {
                    it.fieldId == field.uuid
                }
                s += " <tr><td>${field.fieldName}</td>"
                // Photo cells reference the image under files/, the folder where the kmz stores
                // attachments.
                if (field.dataType == AttributeType.Photo) {
                    if (value == null) {
                        s += "<td></td></tr>"
                    } else {
                        val photoPath = value.value
                        if (photoPath.isNotBlank()) {
                            s += "<td><img src='files/${photoPath}' width='200' /></td></tr>"
                        } else {
                            s += "<td></td></tr>"
                        }
                    }
                } else if (!field.dataType.isMedia()) {
                    // A missing value prints as an empty cell. Stored values are inserted as-is,
                    // without HTML escaping.
                    val strValue = value?.value ?: ""
                    s += "<td>${strValue}</td></tr>"
                }
            }
            s += "</table>"
        }
        return "$s]]>"
    }


    /**
     * Builds the balloon HTML for a single track or feature vertex. All units and number formats
     * come from UnitFormatter, so they follow whatever that formatter is set to.
     */
    private fun pointDescription(point: TrackPoint): String {
        val integerFormat = UnitFormatter.integerFormat
        // The pair's first element is printed as latitude and the second as longitude.
        val latLng = UnitFormatter
            .formatLatLngPair(
                point.lat,
                point.lon,
                true
            )
        val fixType = AppUtils.fromCode(point.fixQuality)
        var s = " <![CDATA[" + "<h4>"
        s += "Time: ${UnitFormatter.formatTimestamp(point.time)}</br>"
        s += "Latitude: ${latLng.first}</br>"
        s += "Longitude: ${latLng.second}</br>"
        s += "Elevation: ${UnitFormatter.formatAltitude(point.elv)}</br>"
        val orthoHeight = point.orthoHeight
        // An orthometric height of exactly 0.0 is treated as absent and its line is left out.
        // Instrument height below follows the same rule.
        if (orthoHeight != 0.0) {
            s += "Ortho Height: ${UnitFormatter.formatAltitude(orthoHeight)}</br>"
        }
        if (fixType != FixType.Invalid) {
            s += "Fix: ${fixType.name}</br>"
        }
        val instrumentHeight = point.instrumentHeight
        if (instrumentHeight != 0.0) {
            s += "Instrument Ht: ${UnitFormatter.formatAltitude(instrumentHeight)}</br>"
        }
        s += "Speed: ${UnitFormatter.formatSpeed(point.speed)}</br>"
        s += "Bearing: ${UnitFormatter.formatBearing(point.bearing)}</br>"
        s += "Horizontal Accuracy: ${UnitFormatter.formatDistance(point.accuracyH)}</br>"
        s += "Vertical Accuracy: ${UnitFormatter.formatDistance(point.accuracyV)}</br>"
        s += "</h4>"
        // Extra position data is listed only when its raw string is not blank. Each pair from
        // getPosData() becomes a "key: value" line.
        if (point.posData.isNotBlank()) {
            s += "<br/>"
            s += "<h4>"
            point.getPosData().forEach { (key, value) ->
                s += "$key: $value</br/>"
            }
            s += "</h4>"
        }
        if (point.additionalData.isNotBlank()) {
            s += "<br/>"
            s += "<h4>"
            // getAdditionalData() may return null. In that case the h4 block is still written, but
            // it stays empty.
            point.getAdditionalData()?.forEach { (key, value) ->
                s += "$key: $value</br/>"
            }
            s += "</h4>"
        }
        return "$s]]>"
    }


    /**
     * Produces KML coordinate text, with longitude first as KML requires. For example, lon 85.3,
     * lat 27.7, elv 1300.25 becomes "85.300000000,27.700000000,1300.250". Several points are
     * joined with single spaces.
     */
    private fun coordinatesOf(vararg points: TrackPoint): String {
        // US symbols force '.' as the decimal separator whatever the device locale is. A locale
        // comma would clash with the commas that separate lon, lat and elevation.
        val symbol = DecimalFormatSymbols(Locale.US)
        val coordinatesLabelFormat = DecimalFormat("0.000000000", symbol)
        val altitudeLabelFormat = DecimalFormat("0.000", symbol)
        val string = points.map {
            val lon = coordinatesLabelFormat.format(it.lon)
            val lat = coordinatesLabelFormat.format(it.lat)
            val elv = altitudeLabelFormat.format(it.elv)
            "$lon,$lat,$elv"
        }
        return string.joinToString(" ")
    }

    /**
     * Runs in three phases: reset state and read the project, build the per-section line lists,
     * then join them into docLines and write either the .kml or the .kmz. Each phase depends on
     * the fields filled by the one before it.
     */
    override fun export(): File {
        styleCount = 0

        // Called before any inherited project collection is read below, such as photos, mapPhotos,
        // mapTracks, layers, labels or the attribute maps.
        readProject()

        // Collected up front, but used only by the kmz branch at the end.
        attachedFiles = collectMediaFiles()

        layerFolders.clear()

        vertexFolders.clear()

        trackLines.clear()

        // Cleared so the Photos folder is left out when photo export is off or the project has no
        // photos.
        photoPlacemarks.clear()

        val includePoints = settings.exportTrackPoints
        val exportName = settings.exportName
        val includePhotoPlacemarks = settings.exportPhotoPoints
        val includeFeatureVertices = settings.exportFeatureVertices
        val includeTrackLines = settings.exportTrackLines

        /* ================= PHOTOS ================= */

        if (includePhotoPlacemarks) {
            // Whether this section runs depends on the photos collection. The placemarks
            // themselves are built from mapPhotos.
            if (photos.isNotEmpty()) {
                val list = ArrayList<String>()
                list.add("<Style id=\"PhotoIcon\">")
                // In kml mode no IconStyle is written, so viewers show their default icon. In kmz
                // mode the style refers to _image.png, which the zip branch writes later.
                if (!kmlFormat) {
                    list.add("<IconStyle>")
                    list.add("<scale>1.0</scale>")
                    list.add("<Icon>")
                    list.add("<href>files/icons/_image.png</href>")
                    list.add("</Icon>")
                    list.add("<hotSpot x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>")
                    list.add("</IconStyle>")
                }
                list.add("<LabelStyle>")
                // A label scale of 0 hides the placemark names on the map, while balloons still
                // show them.
                list.add("<scale>0</scale>")
                list.add("</LabelStyle>")
                list.add("</Style>")
                mapPhotos.forEach { data ->
                    val point = data.point
                    val photo = data.photo
                    val photoPath = photo.photoPath
                    val photoFile = File(projectFile, photoPath)
                    // A photo whose file is missing on disk gets no placemark. The PhotoIcon style
                    // is still emitted.
                    if (photoFile.exists()) {
                        list.add("<Placemark>")
                        list.add("<name>Photo ${photo.id}</name>")
                        // The description shows the photo 400px wide from files/, followed by its
                        // remarks in bold.
                        list.add("<description><![CDATA[<img style=\"width:400px\" src=\"files/$photoPath\"/><br/><b>${photo.remarks}</b>]]></description>")
                        list.add("<styleUrl>#PhotoIcon</styleUrl>")
                        list.add("<Point>")
                        val coordinates = coordinatesOf(point)
                        list.add("<coordinates>${coordinates}</coordinates>")
                        list.add("</Point>")
                        list.add("</Placemark>")
                    }
                }
                photoPlacemarks = list
            }
        }

        /* ================= TRACKS ================= */

        if (includeTrackLines || includePoints) {
            val list = ArrayList<String>()
            mapTracks.forEach { data ->
                val trackPoints = data.points.toTypedArray()
                val track = data.track
                // A track with fewer than 2 points produces nothing: no style, no line and no
                // vertices. It also uses up no style number.
                if (trackPoints.size >= 2) {

                    // Style ids follow the order of qualifying tracks. For example, the first
                    // track with two or more points gets P_0 and the next one gets P_1.
                    val trackStyleId = "P_${styleCount}"

                    // One style serves both the track line (LineStyle, width 3) and its vertex
                    // icons (IconStyle, scale 0.3). All of them take the track's color.
                    list.add("<Style id=\"$trackStyleId\">")
                    list.add("<IconStyle>")
                    val trackColor = track.color
                    val trackName = track.name
                    list.add("<color>${colorToHexString(trackColor)}</color>")
                    list.add("<scale>0.3</scale>")
                    list.add("<Icon>")
                    list.add("<href>http://maps.google.com/mapfiles/kml/shapes/placemark_circle.png</href>")
                    list.add("</Icon>")
                    list.add("<hotSpot x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>")
                    list.add("</IconStyle>")
                    list.add("<LineStyle>")
                    list.add("<color>${colorToHexString(track.color)}</color>")
                    list.add("<width>3</width>")
                    list.add("</LineStyle>")
                    list.add("<PolyStyle>")
                    list.add("<color>${colorToHexString(track.color)}</color>")
                    list.add("</PolyStyle>")
                    list.add("</Style>")

                    // The style block is written even when only track points are exported, because
                    // the vertex placemarks refer to it.
                    if (includeTrackLines) {
                        list.add("<Placemark>")
                        list.add("<name>${trackName}</name>")
                        list.add("<description>${track.remarks}</description>")
                        list.add("<styleUrl>#$trackStyleId</styleUrl>")
                        list.add("<LineString>")
                        list.add("<tessellate>1</tessellate>")
                        list.add("<coordinates>")
                        // The spread operator passes every track point to the vararg, which yields
                        // one space-separated coordinate string.
                        val coordinates = coordinatesOf(*trackPoints)
                        list.add(coordinates)
                        list.add("</coordinates>")
                        list.add("</LineString>")
                        list.add("</Placemark>")
                    }

                    /* Track vertices */

                    if (includePoints) {
                        val vertices = ArrayList<String>()
                        trackPoints.forEach { p ->
                            vertices.add("<Placemark>")
                            vertices.add("<name>$trackName Point${p.seq}</name>")
                            vertices.add("<description>${pointDescription(p)}</description>")
                            vertices.add("<styleUrl>#$trackStyleId</styleUrl>")
                            vertices.add("<Point>")
                            vertices.add("<coordinates>${coordinatesOf(p)}</coordinates>")
                            vertices.add("</Point>")
                            vertices.add("</Placemark>")
                        }
                        // Vertices are written with their sequence number, for example "Morning
                        // Walk Point5".
                        trackVertexFolders[trackName] = vertices
                    }
                    styleCount++
                }
            }
            // Holds the track styles and line placemarks. When only track points are on, it holds
            // just the style blocks.
            trackLines = list
        }
        filterLayers().forEach { data ->
            val geoLayer = data.layer
            // A new list is created per layer, so the null check below always passes here.
            layerFolders[geoLayer.name] = ArrayList()
            val layerFolder = layerFolders[geoLayer.name]
            if (layerFolder != null) {
                /* POINT STYLE */
                val icon : String
                // In kml mode, each point-symbol ordinal maps to a remote image that is tinted
                // with the layer color. In kmz mode the icon is files/icons/<layer name>.png,
                // which the zip branch writes near the end.
                if (kmlFormat) {
                    // Symbols in declaration order: circle, filled circle, triangle, filled triangle,
                    // square, filled square, plus, cross
                    icon = when (geoLayer.pointSymbol.ordinal) {
                        0 -> "https://icons.example/KML/Circle.png"
                        1 -> "https://icons.example/KML/Circle_Fill.png"
                        2 -> "https://icons.example/KML/Triangle.png"
                        3 -> "https://icons.example/KML/Triangle_Fill.png"
                        4 -> "https://icons.example/KML/Square.png"
                        5 -> "https://icons.example/KML/Square_Fill.png"
                        6 -> "https://icons.example/KML/Plus.png"
                        7 -> "https://icons.example/KML/Cross.png"
                        else -> throw NoWhenBranchMatchedException()
                    }
                } else {
                    icon = "files/icons/${geoLayer.name}.png"
                }
                // Style ids are built from the layer name, such as "Roads-PointStyle" and
                // "Roads-Style". Placemarks refer to them with a leading '#'.
                layerFolder.add("<Style id=\"${geoLayer.name}-PointStyle\">")
                layerFolder.add("<IconStyle>")
                // The tint is written only in kml mode. In kmz mode the layer's own PNG icon is
                // shown untinted.
                if (kmlFormat) {
                    layerFolder.add("<color>${colorToHexString(geoLayer.color)}</color>")
                }
                layerFolder.add("<scale>1.5</scale>")
                layerFolder.add("<Icon>")
                layerFolder.add("<href>${icon}</href>")
                layerFolder.add("</Icon>")
                layerFolder.add("<hotSpot x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>")
                layerFolder.add("</IconStyle>")
                layerFolder.add("<LabelStyle>")
                layerFolder.add("<scale>0</scale>")
                layerFolder.add("</LabelStyle>")
                layerFolder.add("</Style>")

                /* LINE POLYGON STYLE */

                layerFolder.add("<Style id=\"${geoLayer.name}-Style\">")
                layerFolder.add("<LineStyle>")
                layerFolder.add("<color>${colorToHexString(geoLayer.color)}</color>")
                layerFolder.add("<width>${geoLayer.lineWidth}</width>")
                layerFolder.add("</LineStyle>")
                layerFolder.add("<PolyStyle>")
                layerFolder.add("<color>${colorToHexString(geoLayer.fillColor)}</color>")
                layerFolder.add("</PolyStyle>")
                layerFolder.add("</Style>")
            }

            // Created for every layer, point layers included. Lists that stay empty are skipped
            // when the document is written.
            if (includeFeatureVertices) {
                vertexFolders[geoLayer.name] = ArrayList()
            }
            data.features.forEach { cluster->
                // Geometry types in declaration order: point, line, polygon
                when(geoLayer.geometryType.ordinal) {
                    0 -> {
                        // A point feature without a point is skipped.
                        val point = cluster.points.firstOrNull()
                        if (point == null) {
                            return@forEach
                        }
                        val e = cluster.feature
                        var label = e.name
                        if(layerFolder == null) {
                            return@forEach
                        }
                        val pointerStyleUrl = "${geoLayer.name}-PointStyle"
                        // Label: the layer's label field value, else the feature name, else its row id
                        val swLayer  = layers.firstOrNull{it.uuid == e.layerId}
                        if(swLayer  == null) {
                            label = ""
                        } else if(swLayer.labelFieldId.isNotBlank()){

                            label = attributeValuesByFeature [e.uuid] ?.
                                firstOrNull{it.fieldId == swLayer.labelFieldId}?.value
                                ?: ""
                        }else{
                            if(label.isBlank()) {
                                label = e.rowId.toString()
                            }
                        }
                        layerFolder.add("<Placemark>")
                        // For example, layer "Poles" with no label field and a feature with a
                        // blank name and row id 12 gives "Poles 12".
                        layerFolder.add("<name>${geoLayer.name} $label</name>")
                        layerFolder.add("<description>${featureDescription(data,cluster)}</description>")
                        layerFolder.add("<styleUrl>#$pointerStyleUrl</styleUrl>")
                        layerFolder.add("<Point>")
                        val coordinates = coordinatesOf(point)
                        layerFolder.add("<coordinates>${coordinates}</coordinates>")
                        layerFolder.add("</Point>")
                        layerFolder.add("</Placemark>")
                        styleCount ++
                    }

                    1 -> {
                        val lineTrackPoints = cluster.points.toTypedArray()
                        // A line needs at least 2 points, otherwise the feature is skipped.
                        if (lineTrackPoints.size < 2) {
                            return@forEach
                        }
                        val rawFeature = cluster.feature
                        val name = rawFeature.name
                        if (layerFolder != null) {
                            val style = "${geoLayer.name}-Style"
                            // Vertices of lines and polygons use the layer's point style, so they
                            // look like the layer's point features.
                            val swMapsPointStyle =
                                "${geoLayer.name}-PointStyle"
                            layerFolder.add("<Placemark>")
                            layerFolder.add("<name>$name</name>")
                            layerFolder.add("<description>${featureDescription(data,cluster)}</description>")
                            layerFolder.add("<styleUrl>#$style</styleUrl>")
                            layerFolder.add("<LineString>")
                            layerFolder.add("<tessellate>1</tessellate>")
                            layerFolder.add("<coordinates>")
                            val coordinates = coordinatesOf(*lineTrackPoints)
                            layerFolder.add(coordinates)
                            layerFolder.add("</coordinates>")
                            layerFolder.add("</LineString>")
                            layerFolder.add("</Placemark>")
                            if (includeFeatureVertices) {
                                // If the vertex list is missing, this feature's iteration ends
                                // before styleCount is incremented. The line placemark has already
                                // been written by then.
                                val vertexFolder = vertexFolders[geoLayer.name] ?: return@forEach
                                lineTrackPoints.forEach { p ->
                                    vertexFolder.add("<Placemark>")
                                    vertexFolder.add("<name>$name Point${p.seq}</name>")
                                    vertexFolder.add("<description>${pointDescription(p)}</description>")
                                    vertexFolder.add("<styleUrl>#$swMapsPointStyle</styleUrl>")
                                    vertexFolder.add("<Point>")
                                    vertexFolder.add("<coordinates>${coordinatesOf(p)}</coordinates>")
                                    vertexFolder.add("</Point>")
                                    vertexFolder.add("</Placemark>")
                                }
                            }
                            styleCount ++
                        }
                    }

                    2 -> {
                        val polygonPoints = cluster.points
                        // A polygon needs at least 3 points, otherwise the feature is skipped.
                        if (polygonPoints.size < 3) {
                            return@forEach
                        }
                        val rawFeature = cluster.feature
                        val name = rawFeature.name
                        // A KML LinearRing must end on its first point, so the ring is closed on a
                        // copy. For example, A,B,C becomes A,B,C,A.
                        val closedPoints = ArrayList(polygonPoints)
                        closedPoints.add(closedPoints[0])
                        if (layerFolder != null) {
                            val style = "${geoLayer.name}-Style"
                            val swMapsPointStyle =
                                "${geoLayer.name}-PointStyle"
                            layerFolder.add("<Placemark>")
                            layerFolder.add("<name>${name}</name>")
                            layerFolder.add("<description>${featureDescription(data,cluster)}</description>")
                            layerFolder.add("<styleUrl>#$style</styleUrl>")
                            layerFolder.add("<Polygon>")
                            layerFolder.add("<tessellate>1</tessellate>")
                            layerFolder.add("<outerBoundaryIs>")
                            layerFolder.add("<LinearRing>")
                            layerFolder.add("<coordinates>")
                            val coordinates = coordinatesOf(*closedPoints.toTypedArray())
                            layerFolder.add(coordinates)
                            layerFolder.add("</coordinates>")
                            layerFolder.add("</LinearRing>")
                            layerFolder.add("</outerBoundaryIs>")
                            layerFolder.add("</Polygon>")
                            layerFolder.add("</Placemark>")
                            if (includeFeatureVertices) {
                                val vertexFolder = vertexFolders[geoLayer.name] ?: return@forEach
                                // Vertices come from the unclosed list, so the first point does
                                // not appear twice.
                                polygonPoints.forEach { p ->
                                    vertexFolder.add("<Placemark>")
                                    vertexFolder.add("<name>$name Point${p.seq}</name>")
                                    vertexFolder.add("<description>${pointDescription(p)}</description>")
                                    vertexFolder.add("<styleUrl>#$swMapsPointStyle</styleUrl>")
                                    vertexFolder.add("<Point>")
                                    vertexFolder.add("<coordinates>${coordinatesOf(p)}</coordinates>")
                                    vertexFolder.add("</Point>")
                                    vertexFolder.add("</Placemark>")
                                }
                            }
                            styleCount ++
                        }
                    }

                    else -> throw NoWhenBranchMatchedException()
                }
            }
        }
        // A fresh list per export. Every line from here on is written out in this order.
        docLines = ArrayList()
        docLines.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        docLines.add("<kml xmlns=\"http://www.opengis.net/kml/2.2\">")
        docLines.add("<Document>")
        docLines.add("<name>$exportName</name>")

        /* ================= TABLE / METADATA ================= */
        val labels = this.labels
        val layerValues = this.attributeValuesByItem
        // The ExtendedData block is written only when there is at least one project label or item
        // attribute value. Map values are inserted through their string form.
        if (layerValues.size + labels.size > 0) {
            docLines.add("<ExtendedData>")
            labels.forEach { label ->
                docLines.add("<Data name=\"${label.name}\">")
                docLines.add("    <value>${label.value}</value>")
                docLines.add("</Data>")
            }
            layerValues.keys.forEach { key ->
                docLines.add("<Data name=\"$key\">")
                docLines.add("    <value>${layerValues[key]}</value>")
                docLines.add("</Data>")
            }
            docLines.add("</ExtendedData>")
        }
        docLines.add("<open>0</open>")

        // The application name comes from the app's string resources.
        docLines.add(
            "<description>Exported using ${
                context.getString(R.string.app_name)}</description>"
        )

        // The Features folder is always written, even when no layer produced a folder.
        docLines.add("<Folder>")
        docLines.add("<name>Features</name>")
        docLines.add("<visibility>1</visibility>")
        docLines.add("<open>0</open>")
        layerFolders.keys.forEach { key ->
            val list = layerFolders[key] ?: return@forEach
            docLines.add("<Folder>")
            docLines.add("<name>$key</name>")
            docLines.add("<visibility>1</visibility>")
            docLines.add("<open>0</open>")
            list.forEach { line ->
                docLines.add(line)
            }
            docLines.add("</Folder>")
        }
        docLines.add("</Folder>")

        // Empty when both track options are off, or when no track had 2 or more points.
        if (trackLines.isNotEmpty()) {
            docLines.add("<Folder>")
            docLines.add("<name>Tracks</name>")
            docLines.add("<visibility>1</visibility>")
            docLines.add("<open>0</open>")
            trackLines.forEach { line ->
                docLines.add(line)
            }
            docLines.add("</Folder>")
        }

        if (photoPlacemarks.isNotEmpty()) {
            docLines.add("<Folder>")
            docLines.add("<name>Photos</name>")
            docLines.add("<visibility>1</visibility>")
            docLines.add("<open>0</open>")
            photoPlacemarks.forEach { line ->
                docLines.add(line)
            }
            docLines.add("</Folder>")
        }

        // The outer folder is written whenever the map has entries. The inner per-layer folders
        // appear only for layers with vertex placemarks.
        if (vertexFolders.isNotEmpty()) {
            docLines.add("<Folder>")
            docLines.add("<name>Feature Vertices</name>")
            docLines.add("<visibility>1</visibility>")
            docLines.add("<open>0</open>")
            vertexFolders.keys.forEach { key ->
                val list = vertexFolders[key]
                if (list != null) {
                    // Layers that produced no vertices, such as point layers, get no subfolder.
                    if(list.isEmpty()) return@forEach
                    docLines.add("<Folder>")
                    docLines.add("<name>$key</name>")
                    docLines.add("<visibility>1</visibility>")
                    docLines.add("<open>0</open>")
                    list.forEach { line ->
                        docLines.add(line)
                    }
                    docLines.add("</Folder>")
                }
            }
            docLines.add("</Folder>")
        }

        // This map is not reset at the start of export(), so it may still hold entries from an
        // earlier call on the same instance.
        if (trackVertexFolders.isNotEmpty()) {
            docLines.add("<Folder>")
            docLines.add("<name>Track Vertices</name>")
            docLines.add("<visibility>1</visibility>")
            docLines.add("<open>0</open>")
            trackVertexFolders.keys.forEach { key ->
                val list = trackVertexFolders[key] ?: return@forEach
                if(list.isEmpty()) return@forEach
                docLines.add("<Folder>")
                docLines.add("<name>$key</name>")
                docLines.add("<visibility>1</visibility>")
                docLines.add("<open>0</open>")
                list.forEach { line ->
                    docLines.add(line)
                }
                docLines.add("</Folder>")
            }
            docLines.add("</Folder>")
        }
        docLines.add("</Document>")
        docLines.add("</kml>")
        if (kmlFormat) {
            val outFile = File(StorageDirs.exportDir, "${exportName}.kml")

            // Any previous export with the same name is deleted before the new file is created and
            // written.
            deleteFile(outFile)

            outFile.createNewFile()
            // Each '&' in every line becomes '&amp;' on the way out, inside CDATA too, so the
            // builders above must add raw '&' and never an escaped entity. Lines end in CRLF.
            BufferedWriter(
                OutputStreamWriter(
                    FileOutputStream(outFile),
                    Charsets.UTF_8
                ), 8192
            ).use { out ->
                docLines.forEach { line ->
                    out.write("${line.replace("&", "&amp;")}\r\n")
                }
            }
            return outFile
        } else {
            // Writes doc.kml as the first zip entry, then the attachments under files/, the photo
            // icon, and one icon per layer under files/icons/.
            val outFile = File(StorageDirs.exportDir, "${exportName}.kmz")
            deleteFile(outFile)
            outFile.createNewFile()
            val fos = FileOutputStream(outFile)
            val zos = ZipOutputStream(BufferedOutputStream(fos))

            zos.putNextEntry(ZipEntry("doc.kml"))
            docLines.forEach { line ->
                val bytes = "${line.replace("&", "&amp;")}\r\n".toByteArray()
                zos.write(bytes)
            }
            zos.closeEntry()

            // Attachments that no longer exist are skipped. Zip entries are named by base name
            // only, so a second file with the same name makes putNextEntry throw. That error is
            // caught below.
            attachedFiles.forEach { attachedFile ->
                if (attachedFile.exists()) {
                    try {
                        zos.putNextEntry(ZipEntry("files/${attachedFile.name}"))
                        // Each attachment is loaded whole into memory, in a buffer sized from the
                        // file length.
                        val b = ByteArray(attachedFile.length().toInt())
                        val inputStream = FileInputStream(attachedFile)
                        inputStream.read(b)
                        inputStream.close()
                        zos.write(b)
                        zos.closeEntry()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // Bundled icon used for photo placemarks
            val placemarkDefault = ContextCompat.getDrawable(context, R.drawable.map_photo)
            // Written to files/icons/_image.png, the path the PhotoIcon style refers to. It is
            // written even when there are no photo placemarks.
            val img = (placemarkDefault as BitmapDrawable).bitmap

            val stream = ByteArrayOutputStream()
            // The PNG format is lossless; the quality argument of 100 does not change the output
            // for PNG.
            img.compress(Bitmap.CompressFormat.PNG, 100, stream)
            val bytes = stream.toByteArray()
            zos.putNextEntry(ZipEntry("files/icons/_image.png"))
            zos.write(bytes)
            zos.closeEntry()

            /* CUSTOM POINT ICONS */
            filterLayers().forEach { data ->


                try {
                    val geoLayer = data.layer
                    val name = geoLayer.name
                    zos.putNextEntry(ZipEntry("files/icons/$name.png"))
                    val stream = ByteArrayOutputStream()
                    val symbolBytes = geoLayer.pngSymbol
                    if(symbolBytes != null){
                        zos.write(symbolBytes)
                    } else {
                        val drawBitmap = StyleIconRenderer(geoLayer)
                            .createCircleIcon(1f,false)

                        drawBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                        zos.write(stream.toByteArray())
                    }
                    zos.closeEntry()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Closing the stream writes the zip directory, without which the .kmz cannot be read.
            zos.close()
            return outFile
        }

    }
}
