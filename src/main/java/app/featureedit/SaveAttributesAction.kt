/*
 * Runs as a confirm-dialog callback that drops each trigger in a GeoPackage database and then
 * writes the edited row with FeatureEditSheet.updateRecord.
 */
package app.featureedit

import app.db.ProjectStore
import app.map4.ExtAttributeField
import app.overlay.LayerTableStyles

class SaveAttributesAction(
    val db: ProjectStore,
    val sheet: FeatureEditSheet,
    val tableName: String,
    val rowIndex: Int,
    val binding: LayerTableStyles,
    val hashMap: HashMap<String, Any?>
) : () -> Unit {
    /**
     * Triggers are dropped only when the database is open; updateRecord runs in either case and
     * reports failure when the database is not open.
     */
    override fun invoke() {
        db.database?.let { database ->
            val names = db.getTriggerNames()
            // Embedded double quotes are doubled, so each trigger name forms one quoted SQL
            // identifier.
            names.forEach { name ->
                database.execSQL("DROP TRIGGER \"" + name.replace("\"", "\"\"") + "\"")
            }
        }
        @Suppress("UNCHECKED_CAST")
        sheet.updateRecord(db, tableName, rowIndex, binding.styleBuffer.primary as ArrayList<ExtAttributeField>, hashMap)
    }
}
