/*
 * Runs one of two UI actions when invoked, chosen by the kind given at construction. target must
 * already have the type that kind expects, or the cast throws ClassCastException. Any other kind
 * does nothing.
 */
package app.serial

import android.os.Bundle
import app.callbacks.SidebarFragment
import app.gnss.sidebar.NtripSidebarFragment
import dialogs.NtripConnectionDialog
import np.com.softwel.swmaps.MainActivity

/**
 * A no-argument callback picked by kind; target is cast to that kind's type.
 * 26: close the project attributes sidebar (target) without saving.
 */
class DispatchFunction0(private val target: Any, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            // 12: the user agreed to add an NTRIP caster; an empty caster dialog opens over the
            // NTRIP sidebar (target), which reloads its list after a save.
            12 -> {
                val fragment = target as NtripSidebarFragment
                val dialog = NtripConnectionDialog()
                dialog.arguments = Bundle()
                // The sidebar fragment is the dialog's listener, so a save in the dialog reaches
                // it directly.
                dialog.listener = fragment
                dialog.show(fragment.parentFragmentManager, "")
            }
            26 -> {
                val listener = (target as SidebarFragment).listener
                // Nothing happens while the sidebar has no listener; a listener that is not a
                // MainActivity fails the cast.
                if (listener != null) (listener as MainActivity).closeSidebarFragment(true)
            }
        }
    }
}
