/*
 * Holds declarations only. FeatureTracking sends onAttached and onDetached once per real add or
 * remove, never for a duplicate.
 */
package tracking

/**
 * Map-side listener of feature tracking (FeatureTracking.registerListener): told when it is registered
 * or removed, and when the tracked layer and feature change.
 */
interface FeatureTrackingListener {
    fun onAttached()
    fun onDetached()
    fun onSelectionChanged()
}
