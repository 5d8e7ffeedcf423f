package app.featureedit

import app.db.ProjectStore
import app.overlay.LayerTableStyles

class SaveAttributesAction(
    val db: ProjectStore,
    val sheet: FeatureEditSheet,
    val tableName: String,
    val rowIndex: Int,
    val binding: LayerTableStyles,
    val hashMap: HashMap<String, Any?>
) : Function0<Any> {
    override fun invoke(): Any {
        db.database?.let { database ->
            val names = db.getTriggerNames()
            // Each trigger is dropped by name. Embedded double quotes are doubled so the name
            // stays one quoted identifier.
            names.forEach { name ->
                database.execSQL("DROP TRIGGER \"" + name.replace("\"", "\"\"") + "\"")
            }
        }
        sheet.updateRecord(db, tableName, rowIndex, binding.styleBuffer.primaryValues, hashMap)
        return true
    }
}
