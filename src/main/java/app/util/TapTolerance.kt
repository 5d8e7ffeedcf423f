package app.util

import app.callbacks.Prefs

/**
 * Factor on the 80-pixel tap search radius of MapViewModel.handleTap: it follows the point marker
 * size preference, so bigger markers are hit from farther away (Medium gives 0.75).
 */
fun tapToleranceFactor(): Double = Prefs.getPointMarkerScale().toDouble()
