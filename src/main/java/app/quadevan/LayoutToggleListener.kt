/*
 * One listener class serves two checkboxes of the record sidebar, chosen by kind. It writes
 * straight into the shared binding and calls back into the owning fragment, so it expects that
 * fragment's view to still exist when a box changes.
 */
package app.quadevan

import android.view.View
import android.widget.CompoundButton
import databinding.RecordFeatureSidebarBinding

/**
 * kind 0 follows the "new feature" choice: the name box for a new feature, the feature list for an
 * existing one, and an attribute form for that choice. Any other kind follows the averaging box:
 * the refresh button shows while averaging, and averaging starts over.
 */
class LayoutToggleListener(
    private val kind: Int,
    private val binding: RecordFeatureSidebarBinding,
    private val owner: RecordFeatureSidebarFragment
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (kind) {
            0 -> {
                // The two controls are exclusive: checked shows only the name field, unchecked
                // only the feature spinner.
                binding.txtName.visibility = if (isChecked) View.VISIBLE else View.GONE
                binding.spnFeatures.visibility = if (isChecked) View.GONE else View.VISIBLE
                // false forces a new attribute form, so values from the other mode do not carry
                // over.
                owner.refreshAttributeFragment(false)
            }
            else -> {
                binding.btnRefresh.visibility = if (isChecked) View.VISIBLE else View.GONE
                // Reset on check and on uncheck, so a new averaging run never starts from fixes of
                // an earlier one.
                owner.averager.reset()
            }
        }
    }
}
