/*
 * Holds one form field's definition and current text value, which doubles as a file name in the
 * open project's media folder, and saves that value as an AttributeValue.
 */
package form

import app.callbacks.requireValue
import app.callbacks.LoadingDialogs
import app.data.model.AttributeValue
import app.db.AttributeType
import app.db.ProjectDatabase
import java.io.File

class FormField(
    val sourceId: String?,
    val fieldId: String,

    val name: String,
    val dataType: AttributeType,

    val choices: List<String>
) {
    var currentValue = ""

    val file: File
        get() {
            val projectData = LoadingDialogs.openProject
            val project = projectData.value
                ?: projectData.requireValue() as ProjectDatabase
            return File(project.getMediaDir(), currentValue)
        }

    fun hasFile() : Boolean {
        // The blank check comes first, so an empty value never looks up the open project.
        return currentValue.isNotBlank() && file.exists()
    }

    fun save(project: ProjectDatabase) {
        if (sourceId == null) return
        AttributeValue(sourceId, fieldId, dataType, currentValue).save(project)
    }
}
