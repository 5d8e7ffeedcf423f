/*
 * Passes item selections from the record-feature sidebar's three spinners back to the owning
 * fragment, with one listener per spinner chosen by mode. A feature pick refreshes the attribute
 * fragment. A group pick stores the group in the view model and then rebuilds the layer spinner. A
 * layer pick updates the layer info.
 */
package app.quadevan

import android.view.View
import android.widget.AdapterView

/**
 * Spinners of the record-feature sidebar. mode 0 is the feature list, 1 the layer group and 2 the
 * layer list.
 */
class RecordSpinnerListener(private val owner: RecordFeatureSidebarFragment, private val mode: Int) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (mode) {
            0 -> owner.refreshAttributeFragment(false)
            // The stored group is never null: a missing adapter or a null item also falls back to
            // the empty group, the same value as the [ALL] entry.
            1 -> {
                // Position 0 is the "[ALL]" entry, stored as an empty group.
                owner.attributesViewModel.selectedGroup =
                    if (position == 0) "" else owner.groupAdapter?.getItem(position) ?: ""
                owner.refreshLayerSpinner()
            }
            else -> owner.updateLayerInfo()
        }
    }

    /**
     * Clearing the selection leaves the sidebar and the view model unchanged.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
