/*
 * Ordinals follow declaration order, from InternalGnss 0 to Network 3.
 */
package app.gnss

/** Where a fix comes from; the status sidebar names each one. */
enum class LocationSource {
    InternalGnss,
    ExternalGnss,
    ExternalApp,
    Network
}
