/*
 * Handles item selection for spinners on several screens, with the mode choosing which branch of
 * onItemSelected reads the bound data and updates the fragment. Each branch casts data and
 * fragment to its own types and works from the selected position or item. Depending on the mode,
 * it filters the layer list, changes the background map, sets an option or boolean attribute,
 * switches the import source, or fills a form field. Clearing the selection does nothing.
 */
package app.welvilix

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ListView
import android.widget.Spinner
import androidx.fragment.app.Fragment
import app.db.AttributeDataType
import app.db.ProjectCopier
import app.callbacks.Prefs
import app.featureedit.FeatureEditSheet
import app.gnss.AppUtils
import app.map4.MapType
import model.Attribute
import app.rows.AttributeRow
import app.projects.ui.NewProjectSheet
import app.quadevan.AttributeListFragment
import app.ui.binding.AttributeEditorSheetBinding
import ui.projectattributes.ProjectAttributesFragment
import form.FormField
import np.com.softwel.swmaps.R

/**
 * The mode sets the types of data and fragment. 0: filter list and LayersSidebarFragment. 1:
 * binding and LayersSidebarFragment. 2: AttributeRow and ProjectAttributesFragment. 3: Attribute and
 * FeatureEditSheet. 4: ProjectCopier and NewProjectSheet. Any other mode: FormField and
 * AttributeListFragment. A mismatched pair throws ClassCastException.
 */
class SpinnerSelectionListener(
    private val data: Any,
    private val fragment: Fragment,
    private val mode: Int
) : AdapterView.OnItemSelectedListener {

    /**
     * Where position is used as an index into data, choices or an adapter, it must be within that
     * list's range or the lookup throws.
     */
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        when (mode) {
            0 -> {
                // The filter is the string at that position in data, so for position 2 of ["All",
                // "Points", "Lines"] the adapter gets "Lines".
                val selected = (data as ArrayList<*>)[position] as String
                val sidebar = fragment as LayersSidebarFragment
                sidebar.layerListAdapter?.applyFilter(selected)
            }
            1 -> {
                val sheetBinding = data as AttributeEditorSheetBinding
                // The text is read from the binding's spinner rather than from position, and
                // AppUtils.fromValue turns it into a map type.
                val selected = (sheetBinding.spnAttrType as Spinner).selectedItem.toString()
                val value = AppUtils.fromValue(selected)
                val sidebar = fragment as LayersSidebarFragment
                // The map type is posted only when it differs, so observers of mapType are not
                // called again when the same type is reselected; the preference is written either
                // way.
                if (sidebar.viewModel.mapType.value != value)
                    sidebar.viewModel.mapType.postValue(value)
                val editor = Prefs.prefs.edit()
                // The preference stores the type's code, not the displayed text.
                editor.putString("BgMapType", value.code)
                editor.apply()
            }
            2 -> {
                val option = data as AttributeRow
                val dataType = option.dataType
                val choices = option.choices
                // Only Options fields map the position into choices, and hasUnsavedChanges is set
                // only when the value actually differs.
                if (dataType == AttributeDataType.Options
                    && option.currentValue != choices[position]) {
                    option.currentValue = choices[position]
                    (fragment as ProjectAttributesFragment).hasUnsavedChanges = true
                }
            }
            3 -> {
                val attribute = data as Attribute
                // Position 1 means true and every other position means false. The name is added to
                // attributeValues even when the value is unchanged.
                attribute.value = position == 1
                (fragment as FeatureEditSheet).attributeValues.add(attribute.name)
            }
            4 -> {
                val copier = data as ProjectCopier
                // The chosen entry is matched by its displayed text against three localized
                // strings, and text that matches none of them leaves the list and checkbox as they
                // were.
                val item = (copier.externalLayerIds as Spinner).adapter.getItem(position) as String
                val sheet = fragment as NewProjectSheet
                when (item) {
                    sheet.getString(R.string.do_not_import) -> {
                        (copier.lineIds as ListView).visibility = View.GONE
                        (copier.pointIds as CheckBox).visibility = View.GONE
                    }
                    // The template and project sources share the same steps and differ only in the
                    // list put into the single-choice rows; the first row is checked so that one
                    // source is already picked.
                    sheet.getString(R.string.template) -> {
                        (copier.lineIds as ListView).visibility = View.VISIBLE
                        (copier.pointIds as CheckBox).visibility = View.VISIBLE
                        (copier.lineIds as ListView).adapter = ArrayAdapter(
                            sheet.requireContext(),
                            android.R.layout.simple_list_item_single_choice,
                            sheet.templates)
                        (copier.lineIds as ListView).setItemChecked(0, true)
                    }
                    sheet.getString(R.string.project) -> {
                        (copier.lineIds as ListView).visibility = View.VISIBLE
                        (copier.pointIds as CheckBox).visibility = View.VISIBLE
                        (copier.lineIds as ListView).adapter = ArrayAdapter(
                            sheet.requireContext(),
                            android.R.layout.simple_list_item_single_choice,
                            sheet.projects)
                        (copier.lineIds as ListView).setItemChecked(0, true)
                    }
                }
            }
            else -> {
                // Unlike mode 2, no data type is checked here, so any form field maps the position
                // into its choices.
                val field = data as FormField
                val current = field.currentValue
                val choices = field.choices
                if (current != choices[position]) {
                    // saved is set only when a non-blank value is replaced, so filling an empty
                    // field does not set it: "" to "Yes" leaves saved unchanged, while "No" to
                    // "Yes" sets it.
                    if (field.currentValue.isNotBlank())
                        (fragment as AttributeListFragment).saved = true
                    field.currentValue = choices[position]
                }
            }
        }
    }

    /**
     * Clearing the selection changes nothing in any mode, so the last chosen value stays in the
     * data.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    private fun onNothingSelectedFilter(parent: AdapterView<*>?) {}
    private fun onNothingSelectedBackgroundMap(parent: AdapterView<*>?) {}
    private fun onNothingSelectedOption(parent: AdapterView<*>?) {}
    private fun onNothingSelectedAttribute(parent: AdapterView<*>?) {}
    private fun onNothingSelectedImportSource(parent: AdapterView<*>?) {}
    private fun onNothingSelectedFormField(parent: AdapterView<*>?) {}
}
