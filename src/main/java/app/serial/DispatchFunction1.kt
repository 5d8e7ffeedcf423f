/*
 * Applies one observed value to the project settings view when the kind is 23; any other kind
 * ignores the value.
 */
package app.serial

import app.ui.binding.ProjectSettingsSidebarBinding
import crs.Crs

/**
 * A one-argument callback picked by kind (used through FunctionObserver); target is cast to that
 * kind's type.
 * 23: the project CRS changed; show its name in the project settings sidebar (target).
 */
class DispatchFunction1(private val target: Any, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            23 -> {
                val binding = target as ProjectSettingsSidebarBinding
                // A null value shows an empty name. A non-null value that is not a Crs throws
                // ClassCastException.
                binding.txtCrsName.text = (value as Crs?)?.name ?: ""
            }
        }
    }
}
