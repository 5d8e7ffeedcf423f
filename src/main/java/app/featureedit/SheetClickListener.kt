/*
 * Handles the edit sheet's Save and Close buttons, choosing the behaviour from the action code
 * given at construction. Save collects the current Attribute values named in the sheet's
 * attributeValues and writes them into the layer's in-memory style buffer. It then stores them in
 * the source: for a shapefile layer it opens the .dbf table and rewrites one record. For a
 * GeoPackage it opens the database and either updates the row directly or, when triggers exist,
 * asks for confirmation and defers to SaveAttributesAction.
 */
package app.featureedit

import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.Toast
import app.callbacks.FileUtils
import app.context.ProjectHelper
import app.dialogs.ConfirmDialogFragment
import app.dialogs.ConfirmDialogFragment.Companion.newInstance
import app.map4.ExtAttributeField
import np.com.softwel.swmaps.libs.dbflib.Field
import app.db.LayerType
import app.db.ProjectStore
import app.net.call.FeatureBinding
import app.overlay.LayerTableStyles
import java.io.File
import java.io.FileNotFoundException
import java.util.Date
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.libs.dbflib.BooleanValue
import np.com.softwel.swmaps.libs.dbflib.ByteArrayValue
import np.com.softwel.swmaps.libs.dbflib.DateValue
import np.com.softwel.swmaps.libs.dbflib.IfNonExistent
import np.com.softwel.swmaps.libs.dbflib.NumberValue
import np.com.softwel.swmaps.libs.dbflib.Record
import np.com.softwel.swmaps.libs.dbflib.StringValue
import np.com.softwel.swmaps.libs.dbflib.Table
import np.com.softwel.swmaps.libs.dbflib.Value

class SheetClickListener(
    val sheet: FeatureEditSheet,
    val action: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                val list = sheet.attributeFields
                val values = sheet.attributeValues
                // With no edited names there is nothing to save, and the sheet stays open without
                // a message.
                if (values.isEmpty()) {
                    return
                }
                val sh = sheet.selection ?: return
                val feature = sh.shape
                val sourceLayer = sh.extLayer.layer
                val layerType = sourceLayer.sourceType
                // Layer types other than shapefile and GeoPackage fall through, and Save does
                // nothing for them.
                if (layerType == LayerType.Shapefile) {
                    val binding2 = sh.findBinding()
                    val index = feature.index
                    val hashMap = HashMap<String, Any?>()
                    @Suppress("UNCHECKED_CAST")
                    val indices = binding2.styleBuffer.tertiary as ArrayList<Int>
                    // tertiary maps a feature index to a table row; a feature beyond its end makes
                    // Save return silently.
                    if (indices.size <= index) return
                    val rowIndex = indices[index]
                    // A name with no matching Attribute is skipped, and a name listed twice just
                    // rewrites the same key.
                    for (value in values) {
                        val attr = list.firstOrNull { it.name == value }
                        if (attr == null) continue
                        hashMap[value] = attr.value
                    }
                    // The buffer gets the new values before the file write, so it keeps them even
                    // when the write below fails.
                    binding2.styleBuffer.setRowValues(hashMap, index)
                    val featureBinding = FeatureBinding(
                        sourceLayer
                    )
                    // A shapefile's FeatureBinding holds the .dbf file in tertiary, the open table
                    // in secondary and its fields in primary.
                    val file = featureBinding.tertiary as File
                    var table = Table(file)
                    var copied = false
                    featureBinding.secondary = table
                    // After the cache fallback, table points at the copy, so the record is written
                    // there and the save is reported as failed.
                    val opened = try {
                        // A FileNotFoundException on the first open leads to the cache copy; any
                        // other error, or an error from the copy, leaves opened false.
                        try {
                            table.open(IfNonExistent.CREATE)
                        } catch (e: FileNotFoundException) {
                            // Fall back to a copy in the cache directory
                            copied = true
                            val file2 = File(ProjectHelper.getAppContext().cacheDir, file.name)
                            FileUtils.copyFile(file, file2)
                            table = Table(file2)
                            featureBinding.secondary = table
                            table.open(IfNonExistent.CREATE)
                        }
                        featureBinding.primary = table.fields
                        true
                    } catch (e: Exception) {
                        e.printStackTrace()
                        false
                    }
                    // When opening failed, && skips this block, including its finally, so
                    // featureBinding is not closed here.
                    val success = opened && try {
                        // The record is read by its table row from tertiary, not by the feature
                        // index.
                        val record = featureBinding.readRecord(rowIndex)
                        for (key2 in hashMap.keys) {
                            val value2 = hashMap[key2]
                            @Suppress("UNCHECKED_CAST")
                            val field = (featureBinding.primary as List<Field>).firstOrNull { it.name == key2 }
                            // Keys with no field of that name in the .dbf leave the record
                            // unchanged.
                            if (field != null) {
                                // A null value clears the field instead of being converted.
                                if (value2 == null) {
                                    record[key2] = null
                                } else {
                                    val ft = field.type
                                    // The field type's ordinal picks the conversion: 0 parses the
                                    // text as Int and 1 as Double, 2 and 5 store text, 3 and 4
                                    // cast to Boolean and Date, 6 to 8 cast to a byte array, and a
                                    // field with no type gets an empty string. Example: 12 becomes
                                    // NumberValue(12), but 3.5 in an ordinal-0 field fails toInt,
                                    // and the whole save is reported as failed.
                                    val fromFieldType: Value = when (ft?.ordinal ?: -1) {
                                        -1 -> StringValue("")
                                        0 -> NumberValue(value2.toString().toInt())
                                        1 -> NumberValue(value2.toString().toDouble())
                                        2, 5 -> StringValue(value2.toString())
                                        3 -> BooleanValue(value2 as Boolean)
                                        4 -> DateValue(value2 as Date)
                                        6, 7, 8 -> ByteArrayValue(value2 as ByteArray)
                                        else -> throw NoWhenBranchMatchedException()
                                    }
                                    record[key2] = fromFieldType
                                }
                            }
                        }
                        @Suppress("UNCHECKED_CAST")
                        val record2 = Record(record as Map<String, Value>)
                        (featureBinding.secondary as Table).updateRecordAt(rowIndex, record2)
                        // A write that went to the cache copy yields false, so the failure message
                        // is shown.
                        !copied
                    } catch (e: Exception) {
                        e.printStackTrace()
                        false
                    } finally {
                        // Closing runs whether the record was written or an exception was thrown.
                        featureBinding.close()
                    }
                    if (success) {
                        Toast.makeText(sheet.requireContext(), R.string.attributes_saved, Toast.LENGTH_SHORT).show()
                        sheet.onSaved()
                        sheet.dismiss()
                    } else {
                        Toast.makeText(sheet.requireContext(), R.string.failed_to_save_attributes, Toast.LENGTH_SHORT).show()
                    }
                } else if (layerType == LayerType.GeoPackage) {
                    val binding3: LayerTableStyles = sh.findBinding()
                    val index2 = feature.index
                    val tableName = binding3.tableName
                    @Suppress("UNCHECKED_CAST")
                    val indices = binding3.styleBuffer.tertiary as ArrayList<Int>
                    // As with shapefiles, a feature index beyond the row list makes Save return
                    // silently.
                    if (indices.size <= index2) return
                    val rowIndex = indices.get(index2)
                    val hashMap = HashMap<String, Any?>()
                    for (value in values) {
                        val attr = list.firstOrNull { it.name == value }
                        if (attr == null) continue
                        hashMap[value] = attr.value
                    }
                    // As with shapefiles, the buffer is updated before the database write.
                    binding3.styleBuffer.setRowValues(hashMap, index2)
                    val projectStore = ProjectStore(sourceLayer)
                    val amdDb = projectStore.file
                    // When the GeoPackage file is missing, Save does nothing and shows no message.
                    if (amdDb.exists()) {
                        try {
                            // The opened database is kept on projectStore, where updateRecord and
                            // SaveAttributesAction read it.
                            projectStore.database = SQLiteDatabase.openOrCreateDatabase(
                                amdDb,
                                null
                            )
                        } catch (e2: Exception) {
                            e2.printStackTrace()
                            // If the file cannot be opened, Save ends without a message.
                            return
                        }
                        val t = projectStore.getTriggerNames()
                        // Existing triggers are dropped only after the user agrees; Yes runs
                        // SaveAttributesAction, which drops them and then writes the row.
                        if (t.isNotEmpty()) {
                            val context = sheet.requireContext()
                            val confirmDialogFragment2 = ConfirmDialogFragment()
                            val no = context.getString(R.string.no)
                            confirmDialogFragment2.newInstance(
                                context.getString(R.string.edit_geopackage),
                                context.getString(R.string.gpkg_delete_trigger_msg),
                                context.getString(R.string.yes),
                                no,
                                true
                            )
                            confirmDialogFragment2.onPositive =
                                SaveAttributesAction(projectStore, sheet, tableName, rowIndex, binding3, hashMap)
                            confirmDialogFragment2.show(sheet.parentFragmentManager, "")
                        } else {
                            // With no triggers, the row is written at once.
                            @Suppress("UNCHECKED_CAST")
                            sheet.updateRecord(projectStore, tableName, rowIndex, binding3.styleBuffer.primary as ArrayList<ExtAttributeField>, hashMap)
                        }
                    }
                }
            }

            else -> {
                // Every action other than 0, including the Close button's 1, closes the sheet
                // without saving.
                sheet.dismiss()
            }
        }
    }

}
