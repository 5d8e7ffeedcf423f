/*
 * Lets the user edit one layer's symbol in a modal dialog and hands the edited symbol back to a
 * caller. onCreateDialog copies the shape, geometry type, colours and line width from the fragment
 * arguments into the shared style object. It then builds the binding from the inflated layout and
 * shows or hides controls by geometry type. Listeners built with this fragment are attached to the
 * controls, and buttonListener passes style to callback on Save. Arguments and callback must both
 * be set before the dialog is shown and saved.
 */
package app.layers2

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBindings
import app.db.GeometryType
import app.db.PointShape
import app.gnss.AppUtils
import app.gnss.sidebar.ItemSelectionListener
import app.icons.StyleIconRenderer
import app.ui.binding.AttributeEditorSheetBinding
import adapters.MixedItemAdapter
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import np.com.softwel.swmaps.R

class LayerStyleDialog : DialogFragment() {
    /**
     * Must be assigned before Save is pressed, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var callback: StyleAppliedListener
    /**
     * The one mutable style for the dialog: it is filled from the arguments and is the object
     * handed to callback.
     */
    val style = StyleIconRenderer()
    /**
     * Assigned in onCreateDialog; anything that reads it earlier throws.
     */
    lateinit var binding: AttributeEditorSheetBinding
    private lateinit var pointShapeAdapter: MixedItemAdapter
    /**
     * -1 and -2 are the values of DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE, the only
     * two buttons this dialog installs.
     */
    val buttonListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { dialogInterface: DialogInterface?, i: Int ->
        when (i) {
            -1 -> {
                // The edited colours, width and shape go back to the caller as one style.
                callback.applyStyle(style)
                dismiss()
            }
            -2 -> {
                // Cancel dismisses without calling callback, so the caller keeps its old style.
                dismiss()
            }
            else -> {
                // Reached only by a button code other than positive or negative, such as
                // BUTTON_NEUTRAL.
                throw java.lang.IllegalStateException("Unexpected value: " + i)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // -----  Read the style from the arguments -----
        val args = requireArguments()
        // requireArguments throws if the fragment was created without arguments.
        val shp = args.getString("pointShape")
        // A null lookup result falls back to Circle, so style.shape is always set.
        style.shape = AppUtils.findShape(shp) ?: PointShape.Circle
        val geo = args.getString("geomType")
        // A null lookup falls back to Point, which hides the width and fill controls below.
        style.geomType = AppUtils.findAnchor(geo) ?: GeometryType.Point
        // Bundle.getInt returns 0 for a missing key, so an absent colour becomes 0 (fully
        // transparent) and an absent width becomes 0.
        style.strokeColor = args.getInt("color")
        style.fillColor = args.getInt("fillColor")
        style.strokeWidth = args.getInt("lineWidth")

        // -----  Create binding and dialog ----------------
        val builder = MaterialAlertDialogBuilder(requireContext())
        // Inflated with no parent, so the root is not attached here; setView places it in the
        // dialog.
        val alertDialogView = requireActivity().layoutInflater.inflate(R.layout.dialog_layer_style, null, false)
        // Every child view is required; the first missing one aborts with its resource name
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + alertDialogView.resources.getResourceName(id))
        val btnColor = ViewBindings.findChildViewById<ImageButton>(alertDialogView, R.id.btnColor)
            ?: missingView(R.id.btnColor)
        val btnFillColor = ViewBindings.findChildViewById<ImageButton>(alertDialogView, R.id.btnFillColor)
            ?: missingView(R.id.btnFillColor)
        val btnFromOutline = ViewBindings.findChildViewById<ImageButton>(alertDialogView, R.id.btnFromOutline)
            ?: missingView(R.id.btnFromOutline)
        val lblFillColor = ViewBindings.findChildViewById<TextView>(alertDialogView, R.id.lblFillColor)
            ?: missingView(R.id.lblFillColor)
        val lblLineColor = ViewBindings.findChildViewById<TextView>(alertDialogView, R.id.lblLineColor)
            ?: missingView(R.id.lblLineColor)
        val lblLineWidth = ViewBindings.findChildViewById<TextView>(alertDialogView, R.id.lblLineWidth)
            ?: missingView(R.id.lblLineWidth)
        val lblLineWidthLabel = ViewBindings.findChildViewById<TextView>(alertDialogView, R.id.lblLineWidthLabel)
            ?: missingView(R.id.lblLineWidthLabel)
        ViewBindings.findChildViewById<TextView>(alertDialogView, R.id.lblPointSymbol)
            ?: missingView(R.id.lblPointSymbol)
        // The layout root must be a ConstraintLayout, or this cast throws ClassCastException.
        val rootLayout = alertDialogView as ConstraintLayout
        val seekWidth = ViewBindings.findChildViewById<SeekBar>(alertDialogView, R.id.seekWidth)
            ?: missingView(R.id.seekWidth)
        val spnPointSymbol = ViewBindings.findChildViewById<Spinner>(alertDialogView, R.id.spnPointSymbol)
            ?: missingView(R.id.spnPointSymbol)
        // The constructor is positional, so the views must stay in this order to land in the right
        // binding fields.
        binding = AttributeEditorSheetBinding(rootLayout, btnColor, btnFillColor, btnFromOutline, lblFillColor,
                lblLineColor, lblLineWidth, lblLineWidthLabel, seekWidth, spnPointSymbol)
        builder.setTitle(R.string.layer_symbol)
        builder.setView(binding.rootView)
        // Null listeners here; the setButton calls further down give both buttons their final
        // labels and buttonListener.
        builder.setPositiveButton(R.string.save, null)
        builder.setNegativeButton(R.string.cancel, null)

        // -----  Additional dialog field population ----------------
        when (style.geomType) {
            // Point hides both the width controls (txtAttrName, lstOptions, optionsView) and the
            // fill controls (txtTitle, btnClose, btnDelete), leaving the colour and shape.
            GeometryType.Point -> {
                binding.txtTitle.visibility = View.GONE
                binding.btnClose.visibility = View.GONE
                (binding.btnDelete as ImageButton).visibility = View.GONE

                (binding.lstOptions as TextView).visibility = View.GONE
                (binding.txtAttrName as SeekBar).visibility = View.GONE
                (binding.optionsView as TextView).visibility = View.GONE

                (binding.btnSave as TextView).text = getString(R.string.layer_color)
            }
            // Line shows the width controls but keeps the fill controls hidden.
            GeometryType.Line -> {
                binding.txtTitle.visibility = View.GONE
                binding.btnClose.visibility = View.GONE
                (binding.btnDelete as ImageButton).visibility = View.GONE

                (binding.lstOptions as TextView).visibility = View.VISIBLE
                (binding.txtAttrName as SeekBar).visibility = View.VISIBLE
                (binding.optionsView as TextView).visibility = View.VISIBLE

                (binding.btnSave as TextView).text = getString(R.string.line_color)
                (binding.optionsView as TextView).text = getString(R.string.line_width)
            }
            // Polygon shows every control, with the stroke labelled as outline.
            GeometryType.Polygon -> {
                binding.txtTitle.visibility = View.VISIBLE
                binding.btnClose.visibility = View.VISIBLE
                (binding.btnDelete as ImageButton).visibility = View.VISIBLE

                (binding.lstOptions as TextView).visibility = View.VISIBLE
                (binding.txtAttrName as SeekBar).visibility = View.VISIBLE
                (binding.optionsView as TextView).visibility = View.VISIBLE

                (binding.btnSave as TextView).text = getString(R.string.outline_color)
                (binding.optionsView as TextView).text = getString(R.string.outline_width)
            }
        }
        (binding.txtAttrName as SeekBar).setOnSeekBarChangeListener(SeekBarProgressListener(this, 0))

        // --------------- Shape ----------------
        pointShapeAdapter = MixedItemAdapter(requireContext())
        (binding.spnAttrType as Spinner).adapter = pointShapeAdapter
        (binding.spnAttrType as Spinner).setSelection(PointShape.entries.indexOf(style.shape))

        // --------------- Stroke width and colour ----------------
        (binding.txtAttrName as SeekBar).progress = style.strokeWidth - 1

        // The seek bar above stores width minus one, so width 1 gives progress 0 and width 5 gives
        // 4. The shape spinner is selected by the shape's position in PointShape.entries.
        binding.btnAddOption.setBackgroundColor((style.strokeColor))
        // The swatches start with the colours read from the arguments.
        binding.btnClose.setBackgroundColor((style.fillColor))
        (binding.lstOptions as TextView).text = requireContext().getString(R.string.width_px, style.strokeWidth)
        // Only a confirmed colour changes style and the swatch; cancelling leaves both as they
        // were.
        binding.btnAddOption.setOnClickListener(ColorPickerClickListener(this, 0))
        // ---------------- Fill Colour ----------------
        binding.btnClose.setOnClickListener(ColorPickerClickListener(this, 1))

        (binding.spnAttrType as Spinner).onItemSelectedListener = ItemSelectionListener(this, 4)

        // Fill from outline: the fill takes the stroke colour at a fixed low opacity.
        (binding.btnDelete as ImageButton).setOnClickListener(ColorPickerClickListener(this, 2))

        val dialog = builder.create()
        // With cancelling off, Back and outside touches do nothing, so only the two buttons close
        // the dialog.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // DialogFragment applies its own cancelable flag to the dialog, so it must be false here
        // as well.
        this.setCancelable(false)
        // Replaces the Save label set on the builder with the platform OK text and routes clicks
        // to buttonListener.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, requireContext().getString(android.R.string.ok), buttonListener)
        // The negative button likewise goes through buttonListener, which just dismisses.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, requireContext().getString(android.R.string.cancel), buttonListener)
        return dialog
    }
}
