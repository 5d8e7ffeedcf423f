/*
 * Stores a picked color as the style's stroke color (option 0) or fill color (any other option),
 * then paints the matching button with it.
 */
package app.layers2

import app.colorpicker.ColorSelectedListener

class StyleColorListener(private val dialog: LayerStyleDialog, private val option: Int) : ColorSelectedListener {
	override fun onColorSelected(color: Int) {
		when (option) {
			0 -> {
				dialog.style.strokeColor = color
				dialog.binding.btnAddOption.setBackgroundColor(dialog.style.strokeColor)
			}
			else -> {
				dialog.style.fillColor = color
				dialog.binding.btnClose.setBackgroundColor(dialog.style.fillColor)
			}
		}
	}
}
