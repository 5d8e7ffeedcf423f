/*
 * Handles taps on a layer style dialog's color buttons. Option 0 opens a color picker for the
 * stroke color and option 1 for the fill color, and each sends its result back through
 * StyleColorListener with the same option. Any other option derives the fill color from the
 * current stroke color.
 */
package app.layers2

import android.graphics.Color
import android.view.View
import app.colorpicker.ColorPickerDialog

class ColorPickerClickListener(private val dialog: LayerStyleDialog, private val option: Int) : View.OnClickListener {
	override fun onClick(v: View?) {
		when(option) {
			0 -> {
				val color = dialog.style.strokeColor
				val listener = StyleColorListener(dialog, 0)
				// This local dialog hides the constructor's dialog, so the show call below must
				// use this.dialog to reach the style dialog's fragment manager.
				val dialog = ColorPickerDialog().apply {
					this.color = color
					showOpacity = true
					this.listener = listener
				}
				dialog.show(this.dialog.parentFragmentManager, "")
			}
			1 -> {
				val color = dialog.style.fillColor
				val listener = StyleColorListener(dialog, 1)
				val dialog = ColorPickerDialog().apply {
					this.color = color
					showOpacity = true
					this.listener = listener
				}
				dialog.show(this.dialog.parentFragmentManager, "")
			}
			else -> {
				// Fill takes the stroke color with a fixed alpha of 80
				val strokeColor = dialog.style.strokeColor
				// For example, a stroke of 0xFFFF0000 gives a fill of 0x50FF0000: the RGB is kept
				// and the alpha becomes 80.
				dialog.style.fillColor = Color.argb(80, Color.red(strokeColor), Color.green(strokeColor), Color.blue(strokeColor))
				dialog.binding.btnClose.setBackgroundColor(dialog.style.fillColor)
			}
		}
	}
}
