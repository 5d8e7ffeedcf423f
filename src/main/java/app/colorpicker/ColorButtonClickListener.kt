/*
 * Maps a preset button's code to a colour and moves the dialog's picker to it.
 */
package app.colorpicker

import android.content.Context
import android.graphics.Color
import android.view.View

/**
 * Preset colour buttons of ColorPickerDialog. code picks the colour: 0 navy, 1 fuchsia, 2 white,
 * 3 red, 4 gray, 5 black, 6 maroon, 7 yellow, 8 orange, 9 green, 10 aqua, 11 blue.
 */
class ColorButtonClickListener(
    private val dialog: ColorPickerDialog,
    private val context: Context,
    private val code: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Codes outside 0-10, including 11 and negative values, all give blue.
        val color = when (code) {
            0 -> Color.rgb(0, 0, 128)
            1 -> Color.rgb(255, 0, 255)
            2 -> Color.WHITE
            3 -> Color.RED
            4 -> Color.rgb(128, 128, 128)
            5 -> Color.BLACK
            6 -> Color.rgb(128, 0, 0)
            7 -> Color.YELLOW
            8 -> Color.rgb(255, 165, 0)
            9 -> Color.rgb(0, 128, 0)
            10 -> Color.CYAN
            else -> Color.BLUE
        }
        // Only the picker widget changes here; no listener is told and the dialog stays open.
        dialog.binding.colorPicker.setColor(color)
    }
}
