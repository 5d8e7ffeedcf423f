/*
 * Runs one of several unrelated actions, chosen by the integer kind, through a single function
 * object: target and argument are cast to the types that kind expects, and the invoked value is
 * the input. Kinds 0 and 1 update sidebar views from an observed instrument or connection state.
 * Kinds 2 to 5 run a DAO insert or update adapter on the SQLiteConnection passed as the value.
 * Kind 7 sets an overlay label, kind 8 copies field choices, and any other kind may dismiss a
 * dialog. If the kind and the object types do not match, the cast throws ClassCastException.
 */
package app.gnss.sidebar

import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.sqlite.SQLiteConnection
import app.data.model.AttributeValue
import app.data.model.FieldDefinition
import app.database.gnss.CrsDefinition
import app.database.gnss.CrsDefinitionDao_Impl
import app.database.gnss.GnssInstrumentConnectionRecord
import app.database.gnss.GnssInstrumentConnectionRecordDao_Impl
import app.database.gnss.GnssInstrumentModel
import app.database.gnss.NtripClientCredentials
import app.database.gnss.NtripDao_Impl
import app.gnss2.ConnectionState
import app.map.overlay.FeatureOverlay
import app.projects.ui.NewProjectSheet
import app.ui.binding.AttributeEditorSheetBinding
import app.ui.binding.GnssConnectionSidebarBinding
import np.com.softwel.swmaps.R
import ui.projectattributes.ProjectAttributesFragment

/**
 * The kind is fixed at construction, so each instance performs one action; target and argument are
 * also captured then, and only the value changes from call to call.
 */
class ActionDispatcher(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) :
    (Any?) -> Any? {
    /**
     * Every kind returns Unit.
     */
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                val binding = target as GnssConnectionSidebarBinding
                val fragment = argument as GnssConnectionSidebarFragment
                // A null value means no instrument is selected, and the button label then falls
                // back to R.string.none.
                val instrument = value as GnssInstrumentModel?
                binding.btnInstrumentModel.text =
                    instrument?.instrumentName ?: fragment.getString(R.string.none)
            }

            1 -> {
                val binding = target as AttributeEditorSheetBinding
                val fragment = argument as NtripSidebarFragment
                // Connected, Connecting and Retrying each set their own button text and disable
                // the list; null or any other state shows Connect and enables the list again.
                when (value as ConnectionState?) {
                    ConnectionState.Connected -> {
                        (binding.btnDelete as Button).setText(R.string.disconnect)
                        (binding.spnAttrType as ListView).isEnabled = false
                    }

                    ConnectionState.Connecting -> {
                        (binding.btnDelete as Button).setText(R.string.connecting)
                        (binding.spnAttrType as ListView).isEnabled = false
                    }

                    ConnectionState.Retrying -> {
                        (binding.btnDelete as Button).setText(R.string.retrying)
                        (binding.spnAttrType as ListView).isEnabled = false
                    }

                    else -> {
                        (binding.btnDelete as Button).setText(R.string.connect)
                        (binding.spnAttrType as ListView).isEnabled = true
                    }
                }
                // The view writes above run on the calling thread, and the NtripUiTask is then
                // handed to runOnUiThread, which runs it at once if already on the UI thread and
                // queues it otherwise.
                fragment.requireActivity().runOnUiThread(NtripUiTask(fragment, 1))
            }

            // Kinds 2 to 5 need an open SQLiteConnection as the value; kinds 2 and 5 insert a
            // whole array in one call, and kind 4 inserts a single record.
            2 -> {
                val dao = target as CrsDefinitionDao_Impl
                val entities = argument as Array<CrsDefinition>
                val connection = value as SQLiteConnection
                dao.insertAdapter.insert(connection, entities)
            }

            3 -> {
                val dao = target as CrsDefinitionDao_Impl
                val entity = argument as CrsDefinition
                val connection = value as SQLiteConnection
                // Kind 3 updates one existing CrsDefinition through the DAO's update adapter
                // rather than inserting it.
                dao.updateAdapter.handle(connection, entity)
            }

            4 -> {
                val dao = target as GnssInstrumentConnectionRecordDao_Impl
                val entity = argument as GnssInstrumentConnectionRecord
                val connection = value as SQLiteConnection
                dao.insertAdapter.insert(connection, entity)
            }

            5 -> {
                val dao = target as NtripDao_Impl
                val entities = argument as Array<NtripClientCredentials>
                val connection = value as SQLiteConnection
                dao.insertAdapter.insert(connection, entities)
            }

            // Here target is the field string and argument is the list of attribute values, and
            // both are handed to the overlay passed as the value.
            7 -> {
                val fields = target as String
                @Suppress("UNCHECKED_CAST")
                val labelOfFields = argument as ArrayList<AttributeValue>
                (value as FeatureOverlay).setLabelFromFields(fields, labelOfFields)
            }

            8 -> {
                val fragment = target as ProjectAttributesFragment
                val attribute = argument as FieldDefinition
                // The attribute argument supplies only the name to match, and the field value
                // supplies the new fieldChoices.
                val field = value as FieldDefinition
                // Only the first field with a matching name takes the new options. If none matches,
                // nothing is copied, but the list is still refreshed and marked modified.
                val existing = fragment.attributes.firstOrNull { it.name == attribute.name }
                if (existing != null) {
                    existing.fieldChoices = field.fieldChoices
                }
                fragment.reloadAttributes()
                fragment.hasUnsavedChanges = true
            }

            else -> {
                // Any kind not listed above treats target as a NewProjectSheet; the dialog is
                // dismissed only once the sheet reports completion, and it stays open otherwise.
                val sheet = target as NewProjectSheet
                val dialog = argument as AlertDialog
                if (sheet.isCompleted) {
                    dialog.dismiss()
                }
            }
        }
        return Unit
    }
}
