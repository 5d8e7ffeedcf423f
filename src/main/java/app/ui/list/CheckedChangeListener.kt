/*
 * Keeps an adapter's checkedItems in step with one row's checkbox. Checking adds that row's item,
 * unchecking removes it, and in both cases the adapter's onChanged runs.
 */
package app.ui.list

import android.widget.CompoundButton

class CheckedChangeListener(
    private val adapter: CheckableItemAdapter,
    private val position: Int
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            // add does not check for duplicates; value still keeps the order of items, because it
            // filters items by membership in this list.
            adapter.checkedItems.add(adapter.items[position])
        } else {
            adapter.checkedItems.remove(adapter.items[position])
        }
        adapter.onChanged()
    }
}
