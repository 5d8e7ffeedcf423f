/*
 * Shows the attributes of one feature from an external layer in a sidebar, and reports the live
 * distance and bearing from the device to it. onCreateView checks each child view the layout must
 * contain and builds the binding. onViewCreated then resolves selectedFeature through the shared
 * MapViewModel into a GeomOverlay, its style table and the matching OverlayLayer, fills the labels
 * and calls populateAttributes. selectedFeature must be set before the view is created, because
 * only onViewCreated reads it. The fragment registers with LocationManager2 at the end of
 * onViewCreated and unregisters in onDestroyView, and each fix rewrites lblRelPosition from
 * selectedLayer.
 */
package app.featureedit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.createViewModelLazy
import androidx.viewbinding.ViewBindings

import app.callbacks.SidebarFragment
import app.callbacks.UnitFormatter
import app.db.GeometryType
import app.db.LayerType
import app.feature.LayerTileProvider
import app.gnss.AppUtils
import app.gnss.GnssFix
import app.gnss.LocationListener2
import app.gnss.LocationManager2
import app.geo.GeoUtils
import app.geo2.LatLngAlt
import app.velnetra.StakeoutSheet
import app.map2.MapPolygon
import app.map2.MapPolyline
import app.map4.ExtAttributeValue
import app.map4.MapEntityInfoPointer
import app.map4.MapViewModel
import app.overlay.GeomOverlay
import app.overlay.OverlayLayer
import app.util.DisplayScale
import app.map.MultiActionClickListener
import app.ui.binding.FragmentExtFeatureInfoSidebarBinding

import com.google.android.material.divider.MaterialDivider
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.text.DateFormat
import java.util.Date

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.exp

import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R

/**
 * Implements LocationListener2 so that LocationManager2 can push GnssFix updates into
 * onLocationChanged while the view exists.
 */
class ExtFeatureInfoFragment : SidebarFragment(), LocationListener2 {

    override fun getTitle(): String = "ExtFeatureInfo"

    override fun needsBackgroundUpdates(): Boolean = false

    /**
     * Built from the activity's ViewModelStore and factory, so this is the same MapViewModel
     * instance the activity holds, and its layerManager holds the map's loaded layers.
     */
    private val viewModel: MapViewModel by createViewModelLazy(
        MapViewModel::class,
        { requireActivity().viewModelStore },
        factoryProducer = { requireActivity().defaultViewModelProviderFactory }
    )
    /**
     * Non-null only between onCreateView and onDestroyView, so every later use goes through a null
     * check.
     */
    private var binding: FragmentExtFeatureInfoSidebarBinding? = null

    /**
     * The map object whose shape matches the selected feature, found in onViewCreated. It stays
     * null if no match is found, which disables the locate button and the position readout.
     */
    var selectedLayer: OverlayLayer? = null
    /**
     * Input set by the caller before the view is created; it supplies the layer id, table name and
     * feature id to look up.
     */
    var selectedFeature: MapEntityInfoPointer? = null

    /**
     * Field name and value pairs of the feature's row, replaced in onViewCreated and rendered by
     * populateAttributes.
     */
    var attributes: java.util.ArrayList<ExtAttributeValue> = ArrayList()
    /**
     * Stays -1 when the lookup stops before the style table is found.
     */
    var featureId: Int = -1

    /**
     * Layer name, followed by the table name in brackets when one is given, for example "Roads
     * [main]".
     */
    private var title2 = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToRoot is false, so the container only supplies layout parameters and the fragment
        // host adds the view itself.
        val view = inflater.inflate(R.layout.fragment_ext_feature_info_sidebar, container, false)
        // Id of the view being looked up, reported if it is missing
        var missingId = R.id.btnClose
        // Each lookup is nested inside the previous one, so the first missing view stops the chain
        // with missingId still naming it.
        val btnClose = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnClose)
        if (btnClose != null) {
            missingId = R.id.btnEdit
            val btnEdit = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnEdit)
            if (btnEdit != null) {
                missingId = R.id.btnLocatePoint
                val btnLocatePoint =
                    ViewBindings.findChildViewById<FloatingActionButton>(view, R.id.btnLocatePoint)
                if (btnLocatePoint != null) {
                    missingId = R.id.btnMaximize
                    val btnMaximize = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnMaximize)
                    if (btnMaximize != null) {
                        missingId = R.id.lblAttributeTitle
                        if (ViewBindings.findChildViewById<TextView>(view, R.id.lblAttributeTitle) != null) {
                            missingId = R.id.lblIndex
                            val lblIndex = ViewBindings.findChildViewById<TextView>(view, R.id.lblIndex)
                            if (lblIndex != null) {
                                missingId = R.id.lblIndexTitle
                                if (ViewBindings.findChildViewById<TextView>(view, R.id.lblIndexTitle) != null) {
                                    missingId = R.id.lblLayerName
                                    val lblLayerName =
                                        ViewBindings.findChildViewById<TextView>(view, R.id.lblLayerName)
                                    if (lblLayerName != null) {
                                        missingId = R.id.lblLayerNameTitle
                                        if (ViewBindings.findChildViewById<TextView>(
                                                view,
                                                R.id.lblLayerNameTitle
                                            ) != null
                                        ) {
                                            missingId = R.id.lblRelPosition
                                            val lblRelPosition =
                                                ViewBindings.findChildViewById<TextView>(view, R.id.lblRelPosition)
                                            if (lblRelPosition != null) {
                                                missingId = R.id.lstAttributes
                                                val lstAttributes = ViewBindings.findChildViewById<LinearLayout>(
                                                    view,
                                                    R.id.lstAttributes
                                                )
                                                if (lstAttributes != null) {
                                                    missingId = R.id.materialDivider
                                                    if (ViewBindings.findChildViewById<MaterialDivider>(
                                                            view,
                                                            R.id.materialDivider
                                                        ) != null
                                                    ) {
                                                        // The layout root must be a ConstraintLayout; the
                                                        // binding is typed to it.
                                                        val root = view as ConstraintLayout
                                                        missingId = R.id.scrollView2
                                                        if (ViewBindings.findChildViewById<ScrollView>(
                                                                view,
                                                                R.id.scrollView2
                                                            ) != null
                                                        ) {
                                                            missingId = R.id.txtTitle
                                                            val txtTitle = ViewBindings.findChildViewById<TextView>(
                                                                view,
                                                                R.id.txtTitle
                                                            )
                                                            if (txtTitle != null) {
                                                                // The binding keeps only the views used later; the
                                                                // title labels, divider and scroll view are checked
                                                                // for presence but not stored.
                                                                binding = FragmentExtFeatureInfoSidebarBinding(
                                                                    root, btnClose, btnEdit, btnLocatePoint,
                                                                    btnMaximize, lblIndex, lblLayerName,
                                                                    lblRelPosition, lstAttributes, txtTitle
                                                                )
                                                                return root
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null; the resource name makes the exception point
        // at the missing id.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    /**
     * The listener is removed before the binding is cleared, so no new fix arrives expecting the
     * labels.
     */
    override fun onDestroyView() {
        LocationManager2.removeLocationListener(this)
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a binding there is nothing to wire up.
        val b = binding ?: return


        // Close the sidebar
        b.btnClose.setOnClickListener {
            (listener as MainActivity?)?.closeSidebarFragment(true)
        }

        // Toggle the sidebar width
        b.btnMaximize.setOnClickListener(MultiActionClickListener(10, this, b))
        // Sets the icon once so it is in place before the first click.
        updateMaximizeIcon(b.btnMaximize)


        // Open the stakeout sheet with the vertices of the selected feature
        b.btnLocatePoint.setOnClickListener {
            // Stays inert until onViewCreated has matched a feature.
            if(selectedLayer != null) {
                val vertices = selectedLayer!!.lines
                val points = selectedLayer!!.points
                val polygons = selectedLayer!!.polygons
                val list = ArrayList<LatLngAlt>()
                // The geometry type decides which of the three lists is read; only the first entry
                // of that list is used.
                var g = selectedLayer!!.geometryType
                // Web Mercator coordinates are converted back to latitude / longitude
                if (g == GeometryType.Point) {
                    if (points.isNotEmpty()) {
                        val pt = points.first()

                        // Inverse Mercator on the stored x and y; for example x = 0 and y = 0 give
                        // longitude 0 and latitude (atan(1) * 2 - PI / 2) * 180 / PI = 0.
                        val lat = (Math.atan(exp(pt.shape.y / 6378137.0)) * 2 - PI / 2) * 180 / PI
                        val lng = (pt.shape.x / 6378137.0) * 180 / PI
                        val alt = pt.shape.z
                        list.add(LatLngAlt(lat, lng, alt))

                    }
                } else if (g == GeometryType.Line) {
                    if (vertices.isNotEmpty()) {
                        // Every vertex of the first polyline is converted, with altitude set to 0.
                        val pt = vertices.first() as MapPolyline
                        list.addAll(pt.points.map {
                            val lat = (Math.atan(exp(it.y / 6378137.0)) * 2 - PI / 2) * 180 / PI
                            val lng = (it.x / 6378137.0) * 180 / PI
                            val alt = 0.0
                            LatLngAlt(lat, lng, alt)
                        })
                    }
                } else if (g == GeometryType.Polygon) {
                    if (polygons.isNotEmpty()) {
                        // Only the first ring of the first polygon is sent, also with altitude 0.
                        val pt = polygons.first() as MapPolygon
                        if(pt.rings.isNotEmpty()) {
                            list.addAll(pt.rings.first().map {
                                val lat = (Math.atan(exp(it.y / 6378137.0)) * 2 - PI / 2) * 180 / PI
                                val lng = (it.x / 6378137.0) * 180 / PI
                                val alt = 0.0
                                LatLngAlt(lat, lng, alt)
                            })
                        }
                    }
                }
                (listener as MainActivity?)?.closeSidebarFragment(true)
                val sheet = StakeoutSheet().apply {
                    setVertices(list)
                }
                sheet.show(parentFragmentManager, sheet.tag)
            }
        }

        // Runs at most once: every path ends in break, so each break acts as an early exit that
        // leaves the labels at their layout defaults.
        while(true) {
            val b = binding ?: break
            val btnEdit = b.btnEdit

            try {
                // Nothing to show if the caller set no feature.
                val li = selectedFeature ?: break

                // The layer must be a GeomOverlay, since its layer, tables and features are read
                // below.
                val selLayer = viewModel.layerManager.layers.findLayer(li.layerId)
                                    as? GeomOverlay ?: break

                val layer = selLayer.layer

                // Unlisted source types fall back to the Shapefile title.
                b.txtTitle.text = when(layer.sourceType) {
                    LayerType.Shapefile -> getString(R.string.shapefile_object)
                    LayerType.GeoPackage -> getString(R.string.geopackage_object)
                    LayerType.GeoJSON -> getString(R.string.geojson_object)
                    else -> getString(R.string.shapefile_object)
                }

                // Only Shapefile and GeoPackage features show the edit button
                when (layer.sourceType) {
                    // INVISIBLE rather than GONE keeps the button's space in the layout.
                    LayerType.GeoPackage, LayerType.Shapefile -> btnEdit.visibility = View.VISIBLE
                    else -> btnEdit.visibility = View.INVISIBLE
                }
                title2 = layer.name
                // A blank table name leaves the title as the plain layer name.
                if(li.extLayerTableName.isNotBlank()) {
                    title2 += " [${li.extLayerTableName}]"
                }

                // Without a table of that name there are no attributes to read, and featureId
                // stays -1.
                val styleBuffer = selLayer.tables.firstOrNull {
                    it.tableName == li.extLayerTableName
                } ?: break

                // Feature ids are narrowed to Int here and again for getRowFields.
                featureId = li.featureId.toInt()

                // A feature matches only when both its shape index equals featureId and its shape
                // label equals the table name; the first match wins.
                for(i in 0 until selLayer.features.size) {
                    val feature = selLayer.features[i]
                    if(feature.shape.index == featureId && feature.shape.label == styleBuffer.tableName) {
                        selectedLayer = feature
                        break
                    }
                }

                // Reads the row at featureId from the table's style buffer, replacing any earlier
                // list.
                attributes = styleBuffer.styleBuffer.getRowFields(li.featureId.toInt())


            } catch (e: Exception) {
                // Any failure in the lookup skips the label updates and the attribute list below.
                e.printStackTrace()
                break
            }

            // Reached only when every step above succeeded.
            b.lblLayerName.text = title2
            b.lblIndex.text = "$featureId"

            populateAttributes()
            break
        }



        // Opens the edit sheet on the matched feature, which is null if no match was found.
        b.btnEdit.setOnClickListener {
            val s = this
            // After a save the sheet calls this, which closes the sidebar through the hosting
            // MainActivity.
            val callback = object : Function0<Unit> {
                override fun invoke() {
                    (s.listener as MainActivity?)?.closeSidebarFragment(true)
                }
            }
            val sheet = FeatureEditSheet().apply {
                selection = selectedLayer
                this.onSaved = callback
            }
            sheet.show(parentFragmentManager, sheet.tag)
        }
        // Registered last, after selectedLayer is resolved, since onLocationChanged returns early
        // without it.
        LocationManager2.addLocationListener(this)


    }


    /**
     * Builds one horizontal row per attribute, with the field name on the left and the formatted
     * value on the right.
     */
    private fun populateAttributes() {

        binding?.let { b ->

            val linear = (b.lstAttributes as LinearLayout)

            // A single LayoutParams object is shared by every label and value: 5 dp at left, right
            // and bottom, none at top.
            val margin = DisplayScale.dpToPx(5f)
            val lParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            lParams.setMargins(margin, 0, margin, margin)

            // Dates use the default locale's date style, without the time.
            val df: DateFormat = DateFormat.getDateInstance()

            // Clears earlier rows so repeated calls do not stack duplicates.
            linear.removeAllViews()

            for (attr in attributes) {
                // An IndexOutOfBoundsException while building a row drops only that row; the loop
                // continues with the next attribute.
                try {

                        val ll = LinearLayout(context).apply {
                            orientation = LinearLayout.HORIZONTAL
                        }

                        val label1 = TextView(context)
                        label1.layoutParams = lParams

                        val value1 = TextView(context)
                        value1.setTextIsSelectable(true)
                        value1.layoutParams = lParams

                        label1.text = attr.field
                        // Byte arrays show only their size through the byte_array string, booleans
                        // use localized labels, and any other value uses its toString.
                        when (attr.value) {
                            is java.util.Date -> value1.text =
                                df.format((attr.value as java.util.Date))

                            is ByteArray -> value1.text = getString(R.string.byte_array, "${(attr.value as ByteArray).size}")
                            is Boolean -> value1.text = when(attr.value as Boolean) {
                                true -> getString(R.string.true_label)
                                else -> getString(R.string.false_label)
                            }
                            else -> value1.text = (attr.value).toString()
                        }


                        // Field names take the title colour so they stand apart from the
                        // selectable values.
                        label1.setTextColor(
                            ContextCompat.getColor(requireContext(), R.color.title_color)
                        )

                        ll.addView(label1)
                        ll.addView(value1)

                        linear.addView(ll)

                } catch(e: java.lang.IndexOutOfBoundsException) { }
            }

        }
    }

    /**
     * Formats the offset from the fix to the nearest part of selectedLayer and posts it to
     * lblRelPosition.
     */
    override fun onLocationChanged(location: GnssFix) {
        val selectedLayer = selectedLayer ?: return
        // The fix is converted to Mercator so it is compared in the same coordinates as the
        // layer's shapes; the pair holds the distance first and the nearest point second.
        val distanceAndNearestLineSegment = selectedLayer.findNearest(GeoUtils.latLngToMercator(location.latLng))
        val nearest = distanceAndNearestLineSegment.second
        val distance = distanceAndNearestLineSegment.first
        val o = java.lang.StringBuilder()

        // Above 20000, or with no nearest point, only the distance is shown, without bearing or
        // offsets.
        if(distance > 20000.0 || nearest == null) {
            o.append(getString(R.string.from_current_location)).append('\n')
            o.append(getString(R.string.distance_1, UnitFormatter.formatDistanceUnit(distance)))
        } else {

            // Offsets are measured in the UTM zone of the current location
            val zone = AppUtils.zoneFromLongitude(location.longitude)
            // Both points are projected into the UTM zone of the device's longitude, so the
            // offsets below are in that zone's planar units.
            val utm = AppUtils.utmForZone(zone)
            val n =  utm.projectLatLng(location.latLng)
            val m = utm.projectLatLng(GeoUtils.mercatorToLatLng(nearest))

            // Positive east and north mean the feature lies east and north of the device.
            val east = m.x - n.x
            val north = m.y - n.y
            // atan2(east, north) measures clockwise from north; for example east = -1 and north =
            // 0 give -90, which the next step turns into 270.
            var azimuth = atan2(east, north) * 180.0 / PI

            // Moves negative angles into the range 0 to 360.
            if (azimuth < 0) azimuth += 360

            azimuth = if (azimuth > 360) azimuth - 360 else azimuth

            o.append(getString(R.string.from_current_location)).append('\n')
            // Distance here is the planar length of n - m in UTM, not the Mercator distance used
            // in the far case.
            o.append(
                getString(
                    R.string.distance_1,
                    UnitFormatter.formatDistanceUnit(
                        (n - m).length()
                    )
                )
            ).append('\n').append(
                getString(
                    R.string.bearing_1,
                    UnitFormatter.formatBearing(azimuth)
                )
            )
            // The east and north offsets are appended on one line, separated by a space.
            o.append('\n').append(
                getString(
                    R.string.dx_1,
                    UnitFormatter.formatDistanceUnit(east.toDouble())
                )
            ).append(" ").append(
                getString(
                    R.string.dy_1,
                    UnitFormatter.formatDistanceUnit(north.toDouble())
                )
            )
        }

        // The text is built on the calling thread and only the label write is posted to the UI
        // thread; if the binding was cleared in the meantime, the write is skipped.
        requireActivity().runOnUiThread{
            binding?.lblRelPosition?.let { label -> label.text = o.toString()}
        }

    }

}
