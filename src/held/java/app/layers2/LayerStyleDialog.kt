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
import com.flask.colorpicker.ColorPickerView
import com.flask.colorpicker.builder.ColorPickerDialogBuilder
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import np.com.softwel.swmaps.R

/**
 * Edits one layer's stroke colour, fill colour, stroke width and point shape, and writes them back
 * only when the positive button is pressed.
 */
class LayerStyleDialog : DialogFragment() {
    lateinit var styleListener: FeatureProvider
    val style = StyleIconRenderer()
    private lateinit var binding: AttributeEditorSheetBinding
    private lateinit var pointShapeAdapter: MixedItemAdapter
    /**
     * -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. Any other button, such as
     * neutral, throws.
     */
    val buttonListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { dialogInterface: DialogInterface?, i: Int ->
        when (i) {
            -1 -> {
                // If styleListener.feature is null, these writes are skipped but onStyleSelected
                // is still called.
                styleListener.feature?.set(PropertySelector_StrokeColor, style.strokeColor)
                styleListener.feature?.set(PropertySelector_FillColor, style.fillColor)
                styleListener.feature?.set(PropertySelector_StrokeWidth, style.strokeWidth)
                styleListener.feature?.set(PropertySelector_PointShape, AppUtils.identifierFor(style.shape))

                // A missing "id" argument is passed on as an empty string, not null.
                styleListener.onStyleSelected(requireArguments().getString("id") ?: "")
                dismiss()
            }
            -2 -> {
                dismiss()
            }
            else -> {
                throw java.lang.IllegalStateException("Unexpected value: " + i)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // -----  Read the style from the arguments -----
        val args = requireArguments()
        val shp = args.getString("pointShape")
        // An unknown or missing shape name falls back to Circle, so style.shape is never null.
        style.shape = AppUtils.findShape(shp) ?: PointShape.Circle
        val geo = args.getString("geomType")
        // An unknown or missing geometry type falls back to Point, which hides the width and fill
        // controls.
        style.geomType = AppUtils.findAnchor(geo) ?: GeometryType.Point
        // Bundle.getInt returns 0 for a missing key, so absent colours read as 0.
        style.strokeColor = args.getInt("color")
        style.fillColor = args.getInt("fillColor")
        // Width is one more than seek progress: progress 0 means 1 px, and a width of 3 shows as
        // progress 2.
        style.strokeWidth = args.getInt("lineWidth")

        // -----  Create binding and dialog ----------------
        val builder = MaterialAlertDialogBuilder(requireContext())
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
        // This view is only checked for presence. It is not passed to the binding.
        ViewBindings.findChildViewById<TextView>(alertDialogView, R.id.lblPointSymbol)
            ?: missingView(R.id.lblPointSymbol)
        // The layout root must be a ConstraintLayout, or this cast throws ClassCastException.
        val rootLayout = alertDialogView as ConstraintLayout
        val seekWidth = ViewBindings.findChildViewById<SeekBar>(alertDialogView, R.id.seekWidth)
            ?: missingView(R.id.seekWidth)
        val spnPointSymbol = ViewBindings.findChildViewById<Spinner>(alertDialogView, R.id.spnPointSymbol)
            ?: missingView(R.id.spnPointSymbol)
        binding = AttributeEditorSheetBinding(rootLayout, btnColor, btnFillColor, btnFromOutline, lblFillColor,
                lblLineColor, lblLineWidth, lblLineWidthLabel, seekWidth, spnPointSymbol)
        builder.setTitle(R.string.layer_symbol)
        builder.setView(binding.rootLayout)
        // These buttons are placeholders. The setButton calls after create() replace their labels
        // and attach buttonListener.
        builder.setPositiveButton(R.string.save, null)
        builder.setNegativeButton(R.string.cancel, null)

        // -----  Additional dialog field population ----------------
        when (style.geomType) {
            // Point shows only the colour control; width controls and the fill controls stay
            // hidden.
            GeometryType.Point -> {
                binding.titleText.visibility = View.GONE
                binding.btnClose.visibility = View.GONE
                (binding.btnDelete as ImageButton).visibility = View.GONE

                (binding.optionsView as TextView).visibility = View.GONE
                (binding.attrNameInput as SeekBar).visibility = View.GONE
                (binding.attrTypeSpinner as TextView).visibility = View.GONE

                (binding.optionsList as TextView).text = getString(R.string.layer_color)
            }
            // PolyLine adds the width controls but still hides fill.
            GeometryType.Line -> {
                binding.titleText.visibility = View.GONE
                binding.btnClose.visibility = View.GONE
                (binding.btnDelete as ImageButton).visibility = View.GONE

                (binding.optionsView as TextView).visibility = View.VISIBLE
                (binding.attrNameInput as SeekBar).visibility = View.VISIBLE
                (binding.attrTypeSpinner as TextView).visibility = View.VISIBLE

                (binding.optionsList as TextView).text = getString(R.string.line_color)
                (binding.attrTypeSpinner as TextView).text = getString(R.string.line_width)
            }
            // Only Polygon shows the fill colour button and btnDelete.
            GeometryType.Polygon -> {
                binding.titleText.visibility = View.VISIBLE
                binding.btnClose.visibility = View.VISIBLE
                (binding.btnDelete as ImageButton).visibility = View.VISIBLE

                (binding.optionsView as TextView).visibility = View.VISIBLE
                (binding.attrNameInput as SeekBar).visibility = View.VISIBLE
                (binding.attrTypeSpinner as TextView).visibility = View.VISIBLE

                (binding.optionsList as TextView).text = getString(R.string.outline_color)
                (binding.attrTypeSpinner as TextView).text = getString(R.string.outline_width)
            }
        }
        (binding.attrNameInput as SeekBar).setOnSeekBarChangeListener(SeekBarProgressListener { progress: Int ->
            style.strokeWidth = progress + 1
            (binding.optionsView as TextView).text = requireContext().getString(R.string.width_px, progress + 1)
        })

        // --------------- Shape ----------------
        pointShapeAdapter = MixedItemAdapter(requireContext())
        (binding.optionsGroup as Spinner).adapter = pointShapeAdapter
        (binding.optionsGroup as Spinner).setSelection(PointShape.entries.indexOf(style.shape))

        // --------------- Stroke width and colour ----------------
        (binding.attrNameInput as SeekBar).progress = style.strokeWidth - 1

        binding.btnAddOption.setBackgroundColor((style.strokeColor))
        // btnClose is the fill colour swatch. Its click opens the fill picker.
        binding.btnClose.setBackgroundColor((style.fillColor))
        (binding.optionsView as TextView).text = requireContext().getString(R.string.width_px, style.strokeWidth)
        binding.btnAddOption.setOnClickListener { v: View? ->
            ColorPickerDialogBuilder.with(requireContext())
                    .setTitle("Symbol Colour")
                    .initialColor(style.strokeColor)
                    .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                    .density(12)
                    .setOnColorSelectedListener { }
                    .setPositiveButton("Set") { arg0: DialogInterface?, color: Int, arg2: Array<Int?>? ->
                        style.strokeColor = (color)
                        // Only "Set" changes style and the swatch. "Cancel" leaves both as they
                        // were.
                        binding.btnAddOption.setBackgroundColor((style.strokeColor))
                    }
                    .setNegativeButton("Cancel") { dialog: DialogInterface, which: Int -> }
                    .build()
                    .show()
        }
        // ---------------- Fill Colour ----------------
        binding.btnClose.setOnClickListener { v: View? ->
            ColorPickerDialogBuilder.with(requireContext())
                    .setTitle("Fill Colour")
                    .initialColor(style.fillColor)
                    .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                    .density(12)
                    .setPositiveButton("Set") { arg0: DialogInterface?, color: Int, arg2: Array<Int?>? ->
                        style.fillColor = (color)
                        // Same rule for fill: style.fillColor changes only on "Set".
                        binding.btnClose.setBackgroundColor((style.fillColor))
                    }
                    .setNegativeButton("Cancel") { dialog: DialogInterface, which: Int -> }
                    .build()
                    .show()
        }

        (binding.optionsGroup as Spinner).onItemSelectedListener = object : ItemSelectionListener<PointShape>() {
            // The starting selection is the index in PointShape.entries, so the adapter's items
            // must follow that order.
            override fun onItemSelected(value: PointShape) {
                style.shape = value
            }
        }

        (binding.btnDelete as ImageButton).setOnClickListener { v: View? ->
            binding.btnAddOption.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.black))
            binding.btnClose.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.black))
            (binding.optionsView as TextView).text = requireContext().getString(R.string.zero_px)
            (binding.optionsList as TextView).text = getString(R.string.layer_color)

            (binding.attrTypeSpinner as TextView).visibility = View.INVISIBLE
            (binding.attrNameInput as SeekBar).visibility = View.INVISIBLE
            (binding.optionsView as TextView).visibility = View.INVISIBLE
        }

        // create() must run before setButton, which needs the built AlertDialog.
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // DialogFragment applies its own cancelable flag to its dialog, so it is cleared here as
        // well. Back presses and outside touches then never close the dialog; only the two buttons
        // do.
        this.setCancelable(false)
        // Replaces the builder's positive button with an OK label routed to buttonListener. Saving
        // happens only here.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, requireContext().getString(android.R.string.ok), buttonListener)
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, requireContext().getString(android.R.string.cancel), buttonListener)
        return dialog
    }
}
