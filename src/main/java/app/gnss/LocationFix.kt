package app.gnss

/** The fix type LocationManager2 hands to its listeners: GnssFix, the fullest fix model. */
typealias LocationFix = GnssFix
