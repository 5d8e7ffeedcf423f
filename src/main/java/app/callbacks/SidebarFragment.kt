package app.callbacks

import android.content.Context
import android.widget.ImageButton
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R

abstract class SidebarFragment : androidx.fragment.app.Fragment() {

    // Our listener to the parent Activity
    var listener: ActivityHolder? = null

    /**
     * Final so subclasses cannot skip this. The host activity must implement ActivityHolder, or
     * attaching fails with a message naming that activity.
     */
    final override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = try {
            activity as ActivityHolder
        } catch (e: ClassCastException) {
            throw ClassCastException("${activity.toString()} must implement ActivityHolder")
        }
    }

    /**
     * Override this in subclasses to declare whether the sidebar can be closed.
     * The default implementation allows closing.
     */
    open fun canClose(context: MainActivity): Boolean = true

    /**
     * Defaults to allowing the user to leave. Subclasses override it to block leaving, as with
     * canClose.
     */
    open fun canLeave(context: MainActivity): Boolean = true

    /** Title of this sidebar fragment */
    abstract fun getTitle(): String

    // ── Shared helpers ────────────────────────────────────────────────────────

    fun showToast(messageRes: Int) {
        // Context is null while the fragment is detached, so the toast is dropped rather than
        // throwing.
        val ctx = context ?: return
        Toast.makeText(ctx, messageRes, Toast.LENGTH_SHORT).show()
    }

    /**
     * Reads the live layout state to set the correct maximize icon.
     */
    fun updateMaximizeIcon(btnMaximize: ImageButton) {
        // The host must be MainActivity. The sidebar counts as maximized only when its width is
        // MATCH_PARENT.
        val act      =(activity as MainActivity)
        val params   = act.contentBinding.sidebar.layoutParams as ConstraintLayout.LayoutParams
        val isMaximized = params.width == ConstraintLayout.LayoutParams.MATCH_PARENT
        btnMaximize.setImageResource(
            if (isMaximized) R.drawable.baseline_fullscreen_exit_36
            else             R.drawable.baseline_fullscreen_36
        )
    }

}
