/*
 * Bottom sheet where the user picks which parts of the open project to export or share. onCreate
 * reads the export type and share flag from the fragment arguments. onCreateView inflates the
 * layout, looks up every required child view and builds the binding from them. onViewCreated shows
 * the panel for the chosen format, sets the title and button text, adds one checkbox per feature
 * layer and wires the listeners. The binding exists only between onCreateView and onDestroyView,
 * and ExportSheetClickListener reads it together with exportType, share and layerCheckBoxes when a
 * button is tapped.
 */
package app.export.sheet

import app.callbacks.requireValue
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.viewbinding.ViewBindings
import app.callbacks.LoadingDialogs
import app.context.ProjectHelper
import app.gnss.AppUtils
import app.map.CheckChangeDispatcher
import app.map.ItemComparator
import app.ui.binding.SheetExportGisDataBinding
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import np.com.softwel.swmaps.R
import ui.bottomsheet.NonCancelableBottomSheet

class ExportSheetFragment : NonCancelableBottomSheet() {

    /**
     * Null before onCreateView and after onDestroyView, so every user checks it before touching
     * views.
     */
    var binding: SheetExportGisDataBinding? = null
    /**
     * Stays KML when the sheet is created without arguments.
     */
    var exportType = ExportType.KML
    var share = false
    /**
     * Filled in onViewCreated in sorted layer order; each box's tag holds its layer id, which the
     * click listener reads back as a Long.
     */
    val layerCheckBoxes = ArrayList<CheckBox>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments both fields keep their defaults; a missing EXPORT_TYPE key passes an
        // empty string to AppUtils.findFormat.
        arguments?.let { args ->
            val typeText = args.getString("EXPORT_TYPE") ?: ""
            this.exportType = AppUtils.findFormat(typeText)
            this.share = args.getBoolean("SHARE")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        val root = inflater.inflate(R.layout.sheet_export_gis_data, container, false)

        // Every listed view is required; the first missing one aborts with its resource name
        fun <T : View> requireChild(id: Int): T =
            ViewBindings.findChildViewById<T>(root, id)
                ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))

        val btnClose = requireChild<ImageButton>(R.id.btnClose)
        val btnExport = requireChild<Button>(R.id.btnExport)
        val chkAllLayers = requireChild<CheckBox>(R.id.chkAllLayers)
        val chkExportVertices = requireChild<CheckBox>(R.id.chkExportVertices)
        val chkMediaFiles = requireChild<CheckBox>(R.id.chkMediaFiles)
        val chkPhotos = requireChild<CheckBox>(R.id.chkPhotos)
        val chkTracks = requireChild<CheckBox>(R.id.chkTracks)
        // The layout root must be a ConstraintLayout, otherwise this cast throws
        // ClassCastException.
        val layout = root as ConstraintLayout
        // The result is discarded; the lookup only makes inflation fail early if this view is
        // absent.
        requireChild<LinearLayout>(R.id.exportOptions)
        val grpExportSettings = requireChild<Group>(R.id.grpExportSettings)
        val kmzFormat = requireChild<LinearLayout>(R.id.kmzFormat)
        val layersLayout = requireChild<LinearLayout>(R.id.layersLayout)
        requireChild<TextView>(R.id.lblLayersTitle)
        val rdo2dShapefiles = requireChild<CheckBox>(R.id.rdo2dShapefiles)
        val rdo3dShapefiles = requireChild<CheckBox>(R.id.rdo3dShapefiles)
        val rdoKml = requireChild<RadioButton>(R.id.rdoKml)
        requireChild<RadioButton>(R.id.rdoKmz)
        requireChild<RadioButton>(R.id.rdoOds)
        val rdoXls = requireChild<RadioButton>(R.id.rdoXls)
        requireChild<ScrollView>(R.id.scrollView)
        val shpFormat = requireChild<LinearLayout>(R.id.shpFormat)
        val spreadsheetFormat = requireChild<LinearLayout>(R.id.spreadsheetFormat)
        requireChild<TextView>(R.id.textView2)
        val txtExportName = requireChild<TextInputEditText>(R.id.txtExportName)
        requireChild<TextInputLayout>(R.id.txtExportNameLayout)
        val txtTitle = requireChild<TextView>(R.id.txtTitle)

        // Arguments are positional, so their order must match the SheetExportGisDataBinding
        // constructor exactly.
        binding = SheetExportGisDataBinding(
            layout, btnClose, btnExport, chkAllLayers, chkExportVertices, chkMediaFiles, chkPhotos,
            chkTracks, grpExportSettings, kmzFormat, layersLayout, rdo2dShapefiles,
            rdo3dShapefiles, rdoKml, rdoXls, shpFormat,
            spreadsheetFormat, txtExportName, txtTitle
        )
        return layout
    }

    override fun onDestroyView() {
        // The binding is cleared so that nothing keeps the destroyed views alive after the view is
        // torn down.
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val b = binding ?: return
        val chkAllLayers = b.chkAllLayers
        val txtTitle = b.txtTitle
        val grpExportSettings = b.grpExportSettings
        val spreadsheetFormat = b.spreadsheetFormat
        val shpFormat = b.shpFormat
        val kmzFormat = b.kmzFormat
        val btnExport = b.btnExport

        // All format panels are hidden first so that only the panel matching the type shows.
        // SWMZ hides the whole settings group instead.
        kmzFormat.visibility = View.GONE
        shpFormat.visibility = View.GONE
        spreadsheetFormat.visibility = View.GONE

        // Types not listed keep every format panel hidden while the settings group stays visible.
        when (exportType) {
            ExportType.SWMZ -> grpExportSettings.visibility = View.GONE
            ExportType.KML -> kmzFormat.visibility = View.VISIBLE
            ExportType.Shapefile -> shpFormat.visibility = View.VISIBLE
            ExportType.Spreadsheet -> spreadsheetFormat.visibility = View.VISIBLE
            else -> {}
        }

        // Both titles format the export type's label into a string resource; only the wording
        // differs between share and export.
        if (share) {
            txtTitle.text = getString(R.string.share_title_, exportType.label)
            btnExport.text = getString(R.string.share)
        } else {
            txtTitle.text = getString(R.string.export_title_, exportType.label)
            btnExport.text = getString(R.string.export)
        }

        val projectData = LoadingDialogs.openProject
        val layers = ProjectHelper.getFeatureLayers(projectData.value ?: projectData.requireValue())
        // Layers are ordered by ItemComparator, and each checkbox is built with the activity as
        // its context.
        layers.sortedWith(ItemComparator(13)).forEach { layer ->
            val checkBox = CheckBox(activity)
            checkBox.text = layer.name
            checkBox.tag = layer.id
            layerCheckBoxes.add(checkBox)
            b.layersLayout.addView(checkBox)
        }

        // All layer boxes start ticked and disabled, matching chkAllLayers being ticked. Its
        // change listener is attached only afterwards, so this initial tick fires no dispatch.
        lockLayerCheckBoxes()
        chkAllLayers.isChecked = true
        // The export name defaults to the project name, which the user may then edit.
        b.txtExportName.setText((projectData.value ?: projectData.requireValue()).projectName)
        // Mode 0 makes the listener close the sheet; mode 1 runs the export.
        b.btnClose.setOnClickListener(ExportSheetClickListener(this, 0))
        btnExport.setOnClickListener(ExportSheetClickListener(this, 1))
        chkAllLayers.setOnCheckedChangeListener(CheckChangeDispatcher(this, 3))
    }

    /**
     * Ticks and disables every layer checkbox, so all layers stay selected and cannot be changed
     * individually.
     */
    fun lockLayerCheckBoxes() {
        layerCheckBoxes.forEach { checkBox ->
            checkBox.isChecked = true
            checkBox.isEnabled = false
        }
    }
}
