/*
 * Reacts to seek bar moves in two dialogs. Option 0 sets a layer style's stroke width, and any
 * other option updates the color picker's opacity label. Both start and stop tracking callbacks
 * are empty, so all work happens while the bar moves.
 */
package app.layers2

import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.colorpicker.ColorPickerDialog
import np.com.softwel.swmaps.R

class SeekBarProgressListener(private val owner: DialogFragment, private val option: Int) :
    SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        when(option) {
            0 -> {
                owner as LayerStyleDialog
                // Only user drags change the width, so setting the progress from code leaves the
                // style untouched.
                if (fromUser) {
                    // The width is one more than the progress, so progress 0 gives 1 px and the
                    // width is never zero.
                    owner.style.strokeWidth = progress + 1
                    (owner.binding.lstOptions as TextView).text =
                        owner.requireContext().getString(R.string.width_px, owner.style.strokeWidth)
                }
            }
            else -> {
                owner as ColorPickerDialog
                // The label updates on every change, including changes made from code, and shows
                // the raw progress value.
                owner.binding.lblOpacity.text =
                    owner.requireContext().getString(R.string.opacity_1, progress)
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }

}
