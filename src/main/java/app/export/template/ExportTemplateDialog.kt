/*
 * Builds a non-cancelable dialog that collects a template name, author and two options, then
 * copies the open project's layers, attribute fields, project attributes, info rows and, if
 * chosen, external layers into a new template database. onCreateDialog must run before
 * saveTemplate, because it sets binding and shareMode, which saveTemplate reads. saveTemplate
 * returns the template's path, relative to the templates location, or null when no name was
 * entered.
 */
package app.export.template

import app.callbacks.requireValue
import android.app.Dialog
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import app.callbacks.LoadingDialogs
import app.callbacks.StorageDirs

import app.project.db.ProjectDatabaseHelper

import app.data.model.AttributeEntry

import app.context.ProjectHelper
import app.geo.GeoUtils
import app.io.getStringColumn

import java.io.File

import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.databinding.DialogTemplateExportBinding

class ExportTemplateDialog : DialogFragment() {
    lateinit var binding: DialogTemplateExportBinding
    /**
     * Read from the "share" argument; it decides the dialog's labels and whether the template goes
     * into the Shared subfolder.
     */
    var shareMode = false
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws if the fragment has no arguments; a missing "share" key reads as
        // false.
        shareMode = requireArguments().getBoolean("share")
        binding = DialogTemplateExportBinding.inflate(requireActivity().layoutInflater)
        val dialog = MaterialAlertDialogBuilder(requireContext()).apply {
            setTitle(if (shareMode) R.string.share_template else R.string.export_template)
            setView(binding.root)
            // click handlers are attached in the show listener
            setPositiveButton(if (shareMode) R.string.share else R.string.export, null)
            setNegativeButton(R.string.cancel, null)
        }.create()
        // Back presses and outside touches are blocked on both the dialog and the fragment, so
        // only the buttons close it.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        this.isCancelable = false
        // The buttons exist only once the dialog is shown. A listener set directly on a button
        // replaces AlertDialog's automatic dismiss, so the dialog stays open until the handler
        // acts.
        dialog.setOnShowListener {
            // Saves the template, then shares it (share mode) or reports it and closes.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(ClickHandler(this, ClickHandler.ACT_SHARE))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                dismiss()
            }
        }
        return dialog
    }

    /**
     * Writes the template database and returns its relative path, or null after a toast if the
     * trimmed name is blank.
     */
    fun saveTemplate(): String? {
        val name = binding.txtTemplateName.text.toString().trim()
        val author = binding.txtTemplateAuthor.text.toString().trim()
        val readOnly: Boolean = binding.chkReadOnly.isChecked
        val exportExternal: Boolean = binding.chkExternalLayers.isChecked
        if (name.isBlank()) {
            Toast.makeText(requireContext(), R.string.enter_template_name, Toast.LENGTH_SHORT)
                .show()
            return null
        }
        //read project info
        val projectDb = LoadingDialogs.openProject.value ?: LoadingDialogs.openProject.requireValue()
        val projectInfo = mutableListOf<AttributeEntry>()
        // Every project_info row becomes an attribute/value entry; a null cursor just leaves the
        // list empty.
        val cursor = projectDb.rawQuery("SELECT * FROM project_info")
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    projectInfo.add(
                        AttributeEntry(
                            cursor.getStringColumn("attr"),
                            cursor.getStringColumn("value")
                        )
                    )
                } while (cursor.moveToNext())
            }
            cursor.close()
        }

        //read data to export from the project database
        val layers = ProjectHelper.getFeatureLayers(projectDb)
        val attributeFields = ProjectHelper.getAttributeFieldsAll(projectDb)
        val pointAttributes = ProjectHelper.getProjectAttributes(projectDb)
        val externalLayers = ProjectHelper.getExternalLayers(projectDb)
        val layerStyle = GeoUtils.readLayerList(projectDb.rawQuery("SELECT * FROM layer_style"))

        val databaseFilePath = shareMode
        // Both sorts are stable, so the second moves coordinate_system to the end and keeps the
        // rest alphabetical, for example [name, coordinate_system, author] becomes [author, name,
        // coordinate_system]; the template name and author rows are added after it.
        projectInfo.sortBy { it.attributeName }
        projectInfo.sortBy { it.attributeName == "coordinate_system" }
        projectInfo.add(AttributeEntry("template_name", name))
        projectInfo.add(AttributeEntry("template_author", author))


        // The extension marks read-only templates. For example, "Roads" read-only gives
        // "Roads.swmr", and in share mode "Shared/Roads.swmr", with the Shared folder created if
        // missing.
        val templateDbPath = "$name${if (readOnly) ".swmr" else ".swmt"}".let {
            if (databaseFilePath) {
                File(StorageDirs.templatesDir, "Shared").apply {
                    if(!exists()) mkdir()
                }
                "Shared/$it"
            } else
                it
        }
        val templateDb = ProjectDatabaseHelper(ProjectHelper.getAppContext(), templateDbPath).writableDatabase
        // CONFLICT_REPLACE overwrites rows with a matching key if the template file already has
        // them.
        layers.forEach {
            templateDb.insertWithOnConflict(
                "feature_layers",
                null,
                it.toContentValues(),
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
        attributeFields.forEach {
            templateDb.insertWithOnConflict(
                "attribute_fields",
                null,
                it.toContentValues(),
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
        pointAttributes.forEach {
            templateDb.insertWithOnConflict(
                "project_attributes",
                null,
                it.toContentValues(),
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }

        // Info rows use a plain insert, not a replace.
        projectInfo.forEach {
            templateDb.insert("template_info", null, ContentValues().apply {
                put("attr", it.attributeName)
                put("value", it.value)
            })
        }
        // External layers are copied only when their checkbox is ticked.
        if (exportExternal) {
            externalLayers.forEach {
                templateDb.insert("external_layers", null, it.toContentValues())
            }
        }

        templateDb.close()

        return (templateDbPath)
    }
}
