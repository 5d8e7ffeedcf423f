/*
 * A single-method callback, so a Kotlin lambda can be passed where it is expected.
 */
package app.colorpicker

/**
 * Told the colour the user confirmed in ColorPickerDialog.
 */
fun interface ColorSelectedListener {
    fun onColorSelected(color: Int)
}
