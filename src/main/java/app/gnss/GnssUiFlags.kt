/*
 * Screens collect uiData. Every flag starts false and changes only when a new UiData is assigned.
 */
package app.gnss

import kotlinx.coroutines.flow.MutableStateFlow

/** Display flags shared with the screens; showKalman is cleared when the receiver goes away. */
object GnssUiFlags {
    val uiData = MutableStateFlow(UiData())

    data class UiData(val showKalman: Boolean = false)
}
