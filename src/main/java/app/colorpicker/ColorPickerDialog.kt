/*
 * Builds a Material alert dialog for choosing a color. It inflates the picker layout and wires
 * twelve preset buttons, each to a ColorButtonClickListener with its own index from 0 to 11. It
 * also loads the current `color` into the picker view and, when `showOpacity` is set, shows an
 * opacity seek bar. `color`, `showOpacity` and `listener` should be set before the dialog is
 * created, because onCreateDialog reads `color` and `showOpacity` only once. Both OK and Cancel go
 * through the one `dialogListener`.
 */
package app.colorpicker

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.fragment.app.DialogFragment

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import app.ui.binding.DialogColorPickerBinding

import app.layers2.DialogButtonListener
import app.layers2.SeekBarProgressListener

import np.com.softwel.swmaps.R

class ColorPickerDialog : DialogFragment() {

    // Default color: Red
    var color: Int = Color.RED
    /**
     * When false, the opacity label and seek bar are hidden with GONE, so they take no space in
     * the layout.
     */
    var showOpacity = true
    var listener: ColorSelectedListener? = null

    /**
     * Assigned only in onCreateDialog. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: DialogColorPickerBinding

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        MaterialAlertDialogBuilder(requireContext()).apply {
            binding = DialogColorPickerBinding.inflate(layoutInflater)
            setView(binding.root)
            // Both buttons share one listener instance, which is created with the fragment itself.
            setPositiveButton(getString(R.string.ok), dialogListener)
            setNegativeButton(getString(R.string.cancel), dialogListener)
            binding.apply {
                val ctx = requireContext()
                btnRed.setOnClickListener(ColorButtonClickListener(this@ColorPickerDialog, ctx, 3))
                btnMaroon.setOnClickListener(ColorButtonClickListener(this@ColorPickerDialog, ctx, 6))
                btnYellow.setOnClickListener(ColorButtonClickListener(this@ColorPickerDialog, ctx, 7))
                btnOrange.setOnClickListener(ColorButtonClickListener(this@ColorPickerDialog, ctx, 8))
                btnGreen.setOnClickListener(ColorButtonClickListener(this@ColorPickerDialog, ctx, 9))
                btnAqua.setOnClickListener(ColorButtonClickListener(this@ColorPickerDialog, ctx, 10))
                btnBlue.setOnClickListener(ColorButtonClickListener(this@ColorPickerDialog, ctx, 11))
                btnNavy.setOnClickListener(ColorButtonClickListener(this@ColorPickerDialog, ctx, 0))
                btnFuchsia.setOnClickListener(ColorButtonClickListener(this@ColorPickerDialog, ctx, 1))
                btnWhite.setOnClickListener(ColorButtonClickListener(this@ColorPickerDialog, ctx, 2))
                btnGray.setOnClickListener(ColorButtonClickListener(this@ColorPickerDialog, ctx, 4))
                btnBlack.setOnClickListener(ColorButtonClickListener(this@ColorPickerDialog, ctx, 5))
                // The picker starts from the caller's color, including its alpha channel.
                colorPicker.setColor(color)
                if (showOpacity) {
                    lblOpacity.visibility = View.VISIBLE
                    seekOpacity.visibility = View.VISIBLE
                    // Progress is a percentage, from 0 to 100, not a 0 to 255 alpha value.
                    seekOpacity.max = 100
                    // Converts alpha to a percentage and truncates it. For example, alpha 255
                    // gives 100, and alpha 128 gives 50.19, which becomes 50.
                    seekOpacity.progress = (Color.alpha(color) / 255.0 * 100.0).toInt()
                    // The label is filled from the starting progress here, so it is correct before
                    // the user moves the bar.
                    lblOpacity.text =
                        requireContext().getString(R.string.opacity_1, seekOpacity.progress)
                    seekOpacity.setOnSeekBarChangeListener(SeekBarProgressListener(this@ColorPickerDialog, 1))
                } else {
                    lblOpacity.visibility = View.GONE
                    seekOpacity.visibility = View.GONE
                }
            }
        }.create()

    /**
     * This property initializer runs when the fragment is constructed, before onCreateDialog, so
     * the listener already exists when the buttons are set.
     */
    private val dialogListener = DialogButtonListener(this, 2)

}
