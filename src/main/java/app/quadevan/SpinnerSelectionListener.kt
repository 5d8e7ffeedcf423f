/*
 * Reacts to the sidebar's two spinners. Mode 0 is the group spinner: it sets the group filter and
 * rebuilds the layer list. Any other mode is the layer spinner, which reloads the feature list.
 */
package app.quadevan

import android.view.View
import android.widget.AdapterView

class SpinnerSelectionListener(private val fragment: FeatureListSidebarFragment, private val mode: Int) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (mode) {
            0 -> {
                // Position 0 is the [ALL] entry and is stored as an empty group, meaning no
                // filter. A null item also becomes empty.
                fragment.selectedGroup = if (position == 0) "" else (fragment.groupAdapter.getItem(position) as String?) ?: ""
                fragment.populateLayerSpinner()
            }
            else -> {
                fragment.updateFeatureList()
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        // For the layer spinner, losing the selection leaves the feature list as it was.
        when (mode) {
            0 -> {
                fragment.selectedGroup = ""
                fragment.populateLayerSpinner()
            }
            else -> {}
        }
    }

    private fun handleSelection(parent: AdapterView<*>?) {}

}
