/*
 * Deletes one saved NTRIP caster row through the client DAO, then asks the owning fragment to
 * rebuild its list.
 */
package adapters

import androidx.room.util.performBlocking
import app.database.gnss.AppDatabaseHolder
import app.database.gnss.StatementRunner
import dialogs.ClientSaveListener

/**
 * Runs when the user confirms deleting a saved NTRIP caster (kind 0): the row at position leaves
 * the database and the sidebar reloads its list.
 */
class MainRunnable(val adapter: NtripListAdapter, val position: Int, val kind: Int) : () -> Unit {
    override fun invoke() {
        val dao = AppDatabaseHolder.database.ntripClientDao()
        // position must index adapter.items, and the row object at that index is handed to the
        // statement runner.
        performBlocking(dao.db, false, true, StatementRunner(dao, adapter.items[position], 0))
        (adapter.fragment as ClientSaveListener).setupList()
    }
}
