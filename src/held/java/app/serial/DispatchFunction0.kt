package app.serial

import app.callbacks.SidebarFragment
import np.com.softwel.swmaps.MainActivity

/**
 * A no-argument callback picked by kind; target is cast to that kind's type.
 * 26: close the project attributes sidebar (target) without saving.
 */
class DispatchFunction0(private val target: Any, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            26 -> {
                val listener = (target as SidebarFragment).listener
                if (listener != null) (listener as MainActivity).closeSidebarFragment(true)
            }
        }
    }
}
