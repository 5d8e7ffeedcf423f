/*
 * Handles the two buttons of the new-project sheet. Action 0 checks the typed name, creates and
 * publishes a new project database, and can fill it from a template file or an existing project;
 * any other action reports that no project was made and closes the sheet. The name checks run in
 * order (empty, case-insensitive duplicate, invalid file name), and each failure shows a toast and
 * stops. The spinner's selected label picks the import path, and each import runs inside one
 * transaction on the new database. Both paths end by calling the sheet's onResult and dismissing
 * it.
 */
package app.projects.ui

import android.content.ContentValues
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import android.widget.Spinner
import android.widget.Toast
import app.callbacks.FileUtils
import app.callbacks.LoadingDialogs
import app.callbacks.Prefs
import com.google.android.material.textfield.TextInputEditText
import app.db.ProjectDatabase
import app.data.model.AttributeEntry
import app.data.model.AttributeField
import app.data.model.ExternalLayer
import app.data.model.FeatureLayer
import app.data.model.FieldDefinition
import app.data.model.LayerStyle
import np.com.softwel.swmaps.R
import app.projectdb.ProjectData
import app.context.ProjectHelper
import app.geo.GeoUtils

/**
 * action picks the behaviour: 0 creates the project and any other value cancels.
 */
class CreateClickListener(
    private val sheet: NewProjectSheet,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0  -> {
                // Once the sheet's view is destroyed, binding is null and the click does nothing.
                val c= sheet.binding ?: return

                val listView = c.lineIds as ListView

                val g = c.externalLayerIds as Spinner

                val projectName = (c.attributeFieldIds as TextInputEditText).text.toString().trim()

                val chkImportExternalLayers = (c.pointIds as CheckBox).isChecked

                if (projectName.isEmpty()) {
                    Toast.makeText(sheet.context, R.string.enter_project_name, Toast.LENGTH_SHORT).show()
                    return
                }

                // Names are compared trimmed and lowercased, so "Roads" and " roads " count as the
                // same existing project.
                val projectNames = GeoUtils.listProjectNames()
                    .map { it.trim().lowercase() }

                if (projectNames.contains(projectName.trim().lowercase())) {
                    Toast.makeText(sheet.context, R.string.project_name_exists, Toast.LENGTH_SHORT).show()
                    return
                }


                if (!FileUtils.isValidFileName(projectName)) {
                    Toast.makeText(sheet.requireActivity(), R.string.invalid_project_name, Toast.LENGTH_SHORT).show()
                    return
                }

                val db: ProjectDatabase
                // The previous value gets close() before the new database is posted; postValue
                // hands it to observers later on the main thread.
                LoadingDialogs.openProject.run {
                    value?.close()
                    db = ProjectDatabase(projectName, false)
                    postValue(db)
                }

                // This is written before any import runs, so the last-open entry names the new
                // project even if the import then fails.
                Prefs.prefs.edit().putString("LastOpenProject", projectName).apply()

                // The match is by displayed text, so the spinner must hold these same resource
                // strings; the "do not import" entry matches neither branch and both imports are
                // skipped.
                val selectedImportType = g.adapter.getItem(g.selectedItemPosition) as String

                if (selectedImportType == sheet.getString(R.string.template)) {
                    // The checked row indexes templates directly, so the list rows must be in the
                    // same order as templates.
                    val fileName : String = sheet.templates[listView.checkedItemPosition]

                    // All template writes share this transaction. On an exception the trace is
                    // printed and setTransactionSuccessful is skipped before endTransaction, yet
                    // the code still goes on to report success to the sheet.
                    db.beginTransaction()

                    try {
                        val projectData = ProjectData(fileName)

                        val projectInfos = projectData.templateInfos as List<AttributeEntry>

                        for (layer in projectData.featureLayers as List<FeatureLayer>) {
                            layer.save(db)
                        }

                        for (field in projectData.attributeFields as List<AttributeField>) {
                            field.save(db)
                        }

                        // Deleting rows with this attr name before insertReplace leaves a single
                        // row that holds the template's values.
                        for (attr in projectData.projectAttributes as List<FieldDefinition>) {
                            db.delete("project_attributes", "attr=?", arrayOf(attr.name))
                            db.insertReplace("project_attributes", attr.toContentValues())
                        }

                        // project_info is keyed by attr: the old row is deleted and one row with
                        // the template value is inserted.
                        for (tmplInfo in projectInfos) {
                            val attr = tmplInfo.attributeName
                            db.delete("project_info", "attr=?", arrayOf(attr))

                            val values = ContentValues().apply {
                                put("attr", attr)
                                put("value", tmplInfo.value)
                            }

                            db.insertReplace("project_info", values)
                        }

                        for (projectInfo in projectInfos) {
                            val attr = projectInfo.attributeName
                            db.delete("project_info", "attr=?", arrayOf(attr))

                            val values = ContentValues().apply {
                                put("attr", attr)
                                put("value", projectInfo.value)
                            }

                            db.insertReplace("project_info", values)
                        }

                        // External layers and their styles are copied only when the checkbox is
                        // ticked.
                        if (chkImportExternalLayers) {
                            for (layer in projectData.externalLayers as List<ExternalLayer>) {
                                layer.save(db)
                            }

                            for (st in projectData.layerStyles as List<LayerStyle>) {
                                st.save(db)
                            }
                        }
                        db.setTransactionSuccessful()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        db.endTransaction()
                    }
                }

                else if (selectedImportType == sheet.getString(R.string.project)) {
                    val projName = sheet.projects[listView.checkedItemPosition]

                    db.beginTransaction()

                    try {
                        // The chosen project is opened as a second database. Its rows are read
                        // through ProjectHelper and saved into the new database inside the new
                        // database's transaction.
                        val selectedDb = ProjectDatabase(projName, true)

                        val selectedLayers = ProjectHelper.getFeatureLayers(selectedDb)

                        val selectedFields = ProjectHelper.getAttributeFieldsAll(selectedDb)

                        val selectedProjectAttrs = ProjectHelper.getProjectAttributes(selectedDb)

                        for (selectedLayer in selectedLayers) {
                            selectedLayer.save(db)
                        }

                        for (selectedField in selectedFields) {
                            selectedField.save(db)
                        }

                        for (selectedAttr in selectedProjectAttrs) {
                            db.delete("project_attributes", "attr=?", arrayOf(selectedAttr.name))
                            db.insertReplace("project_attributes", selectedAttr.toContentValues())
                        }

                        if (chkImportExternalLayers) {
                            ProjectHelper.getExternalLayers(selectedDb).forEach { layer: ExternalLayer ->
                                layer.save(db)
                            }

                            // Styles are fetched with a raw query on layer_style, turned into
                            // objects by GeoUtils.readLayerList, and then saved one by one.
                            selectedDb.run {
                                GeoUtils.readLayerList(rawQuery("SELECT * FROM layer_style")).also { list ->
                                    list.forEach { it.save(db) }
                                }
                            }
                        }
                        selectedDb.close()
                        db.setTransactionSuccessful()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        db.endTransaction()
                    }
                }
                // isCompleted is set before onResult(true), so the callback already sees it as
                // true.
                sheet.isCompleted = true
                sheet.onResult(true)
                sheet.dismiss()
            }

            else -> {
                // On cancel the result is false and isCompleted keeps its value.
                sheet.onResult(false)
                sheet.dismiss()
            }
        }
    }
}
