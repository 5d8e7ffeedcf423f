package tracking

/**
 * Map-side listener of feature tracking (DebugFlags.registerListener): told when it is registered
 * or removed, and when the tracked layer and feature change.
 */
interface MapType {
    fun onAttached()
    fun onDetached()
    fun onSelectionChanged()
}
