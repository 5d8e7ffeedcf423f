/*
 * Bitmap plus an anchor given as fractions of its width and height.
 */
package app.icons

import android.graphics.Bitmap

data class MarkerIcon(val anchorX: Float, val anchorY: Float, val bitmap: Bitmap)
