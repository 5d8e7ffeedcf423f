/*
 * Reacts to spinner selections on several screens through one AdapterView.OnItemSelectedListener,
 * whose behaviour is fixed by kind at construction. onItemSelected turns the selected position
 * into state on the target screen, such as a CSV name filter, a geometry type, a folder's file
 * list, a point shape, a view's visibility, a label field or coordinate input hints.
 * onNothingSelected resets kinds 1, 5, 6 and the default branch to the same state as their first
 * entry, repeats kind 0's refresh, and leaves kinds 2 to 4 unchanged. The target must be the type
 * its kind expects, or the cast throws ClassCastException.
 */
package app.gnss.sidebar

import android.view.View
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.Spinner
import androidx.constraintlayout.widget.Group
import com.google.android.material.textfield.TextInputLayout
import app.ui.binding.NtripConnectionBinding
import app.layers2.AddFeatureLayerDialog
import app.layers2.AddFileLayerSheet
import app.layers2.LayerStyleDialog
import app.db.PointShape
import app.csvimport.CsvImportSheet
import app.attributes.LayerSettingsFragment
import app.coordinate.CoordinateDialog
import crs.UtmAutoCrs
import np.com.softwel.swmaps.R

/**
 * Kinds 0 to 6 each have their own target type; any other kind value is handled as a
 * CoordinateDialog.
 */
class ItemSelectionListener(
    val target: Any?,
    val kind: Int
) : AdapterView.OnItemSelectedListener {
    private fun ignoreGeometrySelection(parent: AdapterView<*>?) {}

    private fun ignoreFolderSelection(parent: AdapterView<*>?) {}

    private fun ignoreShapeSelection(parent: AdapterView<*>?) {}

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (kind) {
            // Kind 0 ignores the position and does exactly what onNothingSelected does: it
            // refreshes the instrument list, then selects the default profile.
            0 -> {
                val fragment = target as GnssConnectionSidebarFragment
                fragment.refreshInstrumentList()
                fragment.selectDefaultProfile()
            }
            1 -> {
                val sheet = target as CsvImportSheet
                // Position 0 clears the filter to an empty string. Any other position uses the
                // group adapter's item, and a null item also becomes empty; for example, position
                // 3 sets the filter to the adapter's item at index 3. The point spinner is then
                // rebuilt with that filter.
                if (position == 0) {
                    sheet.nameFilter = ""
                } else {
                    sheet.nameFilter = sheet.groupAdapter.getItem(position) ?: ""
                }
                sheet.populatePointSpinner()
            }
            2 -> {
                val dialog = target as AddFeatureLayerDialog
                // The geometry type comes from the dialog's selectedGeometryType rather than from
                // the position, and the symbol icon is rebuilt afterwards so it shows the new
                // type.
                dialog.layer.geomType = dialog.selectedGeometryType
                dialog.binding.btnLayerSymbol.setImageBitmap(dialog.layer.createIcon())
            }
            3 -> {
                val sheet = target as AddFileLayerSheet
                // The position indexes folders directly, so folders must be in the same order as
                // the spinner entries; an out-of-range position throws.
                val folderEntry = sheet.folders[position]
                sheet.showFiles(folderEntry)
            }
            4 -> {
                val dialog = target as LayerStyleDialog
                // The shape is read from the spinner's selectedItem rather than the position, so
                // that item must be a PointShape or the cast fails.
                dialog.style.shape = (dialog.binding.spnAttrType as Spinner).selectedItem as PointShape
            }
            5 -> {
                val binding = target as NtripConnectionBinding
                // Position 0 hides the categorized style items, and every other position shows
                // them.
                if (position == 0) {
                    binding.categorizedStyleItems.visibility = View.GONE
                } else {
                    binding.categorizedStyleItems.visibility = View.VISIBLE
                }
            }
            6 -> {
                val fragment = target as LayerSettingsFragment
                // Positions 0 and 1 are fixed entries: no field, and the "[REMARKS]" pseudo-field.
                // From 2 on, labelOptions is read at the raw position, so it must line up with the
                // spinner, including both fixed entries.
                if (position == 0) {
                    fragment.updateLabelField("", true)
                } else if (position == 1) {
                    fragment.updateLabelField("[REMARKS]", true)
                } else {
                    val fieldName = fragment.labelOptions[position]
                    // For example, position 2 reads labelOptions[2] and looks for an attribute
                    // with that field name; if none matches, the method returns and the label is
                    // left unchanged.
                    val field = fragment.attributeListAdapter.items.firstOrNull { it.fieldName == fieldName } ?: return
                    fragment.updateLabelField(field.uuid, true)
                }
            }
            else -> {
                val dialog = target as CoordinateDialog
                // The position indexes crsItems directly, and the choice of hints depends on
                // whether that entry equals the localized project CRS string.
                val crsItem = dialog.crsItems[position]
                val projectCrs = dialog.requireContext().getString(R.string.project_crs)
                // For the project CRS, the value field is hinted X and the name field Y, and the
                // title is shown only when getLocation() returns a UtmAutoCrs. Any other CRS hints
                // latitude and longitude and hides the title.
                if (crsItem == projectCrs) {
                    (dialog.binding.inputLayoutValue as TextInputLayout).hint = dialog.getString(R.string.x)
                    (dialog.binding.inputLayoutName as TextInputLayout).hint = dialog.getString(R.string.y)
                    if (dialog.getLocation() is UtmAutoCrs) {
                        dialog.binding.titleText.visibility = View.VISIBLE
                    }
                } else {
                    (dialog.binding.inputLayoutName as TextInputLayout).hint = dialog.getString(R.string.latitude)
                    (dialog.binding.inputLayoutValue as TextInputLayout).hint = dialog.getString(R.string.longitude)
                    dialog.binding.titleText.visibility = View.GONE
                }
            }
        }
    }

    /**
     * With no selection, each kind falls back to its position-0 or non-project-CRS state; kinds 2,
     * 3 and 4 keep whatever they last had.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
        when (kind) {
            0 -> {
                val fragment = target as GnssConnectionSidebarFragment
                fragment.refreshInstrumentList()
                fragment.selectDefaultProfile()
            }
            1 -> {
                val sheet = target as CsvImportSheet
                sheet.nameFilter = ""
                sheet.populatePointSpinner()
            }
            2, 3, 4 -> {}
            5 -> (target as NtripConnectionBinding).categorizedStyleItems.visibility = View.GONE
            6 -> (target as LayerSettingsFragment).updateLabelField("", true)
            else -> {
                val dialog = target as CoordinateDialog
                (dialog.binding.inputLayoutName as TextInputLayout).hint = dialog.getString(R.string.latitude)
                (dialog.binding.inputLayoutValue as TextInputLayout).hint = dialog.getString(R.string.longitude)
                dialog.binding.titleText.visibility = View.GONE
            }
        }
    }
}
