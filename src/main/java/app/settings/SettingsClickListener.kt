/*
 * A single click listener for all three ProjectSettingsFragment buttons, which picks its action
 * from `type`. Type 0 closes the sidebar through MainActivity. Type 1 opens a list of four CRS
 * choices handled by DialogButtonListener type 3. Any other type asks the user to confirm before
 * recomputing geoid heights in the background.
 */
package app.settings

import android.view.View

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import app.layers2.DialogButtonListener
import app.dialogs.ConfirmDialogFragment

import androidx.lifecycle.lifecycleScope
import app.feature.PointsRefreshLambda
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R

class SettingsClickListener(
    private val fragment: ProjectSettingsFragment,
    private val type: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (type) {
            // `as MainActivity?` is an unchecked cast. A null listener skips the call, but a
            // listener of any other type throws ClassCastException.
            0 -> {
                (fragment.listener as MainActivity?)?.closeSidebarFragment(true)
            }

            1 -> {
                // The list index passed to the listener follows this order: 0 auto UTM, 1 UTM, 2
                // EPSG code, 3 custom.
                val items = arrayOf<CharSequence>(
                    fragment.getString(R.string.auto_utm),
                    fragment.getString(R.string.utm),
                    fragment.getString(R.string.epsg_code),
                    fragment.getString(R.string.custom)
                )
                MaterialAlertDialogBuilder(fragment.requireActivity()).apply {
                    setTitle(R.string.set_project_crs)
                    setItems(items, DialogButtonListener(fragment, 3))
                }.create().show()
            }

            else -> {
                // Throws if the fragment is detached at the moment of the click.
                val context = fragment.requireContext()
                ConfirmDialogFragment().apply {
                    val negativeText = context.getString(R.string.no)
                    // The freshly built dialog is passed as the first argument, together with the
                    // texts and the flag.
                    ConfirmDialogFragment.newInstance(
                        this,
                        context.getString(R.string.update_geoid_heights),
                        context.getString(R.string.update_geoid_heights_msg),
                        context.getString(R.string.yes),
                        negativeText,
                        true
                    )
                    // Recomputes the orthometric height of every point with the current geoid.
                    onPositive = { fragment.lifecycleScope.launch(Dispatchers.IO, block = PointsRefreshLambda()) }
                }.show(fragment.parentFragmentManager, "")
            }
        }
    }
}
