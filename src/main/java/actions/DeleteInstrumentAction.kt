/*
 * Deletes a model group's user-added entries from the instrument model table, then drops the
 * group's row from the adapter and redraws the whole list.
 */
package actions

import adapters.MixedItemAdapter
import androidx.room.util.performBlocking
import app.database.gnss.AppDatabaseHolder
import app.database.gnss.TransactionAction
import app.instrument.GnssModelListItem

/**
 * Runs when the user confirms deleting a row of the instrument model sheet: the group's
 * user-added models leave the database and the row leaves the list.
 */
class DeleteInstrumentAction(
    val position: Int,
    val adapter: MixedItemAdapter,
    val item: GnssModelListItem
) : () -> Unit {
    override fun invoke() {
        val dao = AppDatabaseHolder.database.instrumentModelsDao()
        for (model in item.models) {
            // Built-in models are skipped, so a group holding only built-in models just leaves the
            // list. Each delete is its own performBlocking call.
            if (!model.isBuiltIn) performBlocking(dao.db, false, true, TransactionAction(dao, model, 0))
        }
        (adapter.items as MutableList<*>).remove(item)
        adapter.notifyDataSetChanged()
    }
}
