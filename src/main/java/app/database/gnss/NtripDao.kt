/*
 * Reads stored NTRIP caster credentials through Room. Every lookup loads the whole table with
 * loadAll and filters it in memory, returning the first match or null. The three adapters are
 * built once, at construction.
 */
package app.database.gnss

import androidx.room.RoomDatabase
import androidx.room.util.performBlocking
import app.serial.SwitchFunction

class NtripDao_Impl(val db: RoomDatabase) {
    val insertAdapter: RecordInsertAdapter

    val deleteAdapter: RecordDeleteOrUpdateAdapter

    val updateAdapter: RecordDeleteOrUpdateAdapter

    init {
        this.insertAdapter = RecordInsertAdapter(4)
        this.deleteAdapter = RecordDeleteOrUpdateAdapter(8)
        this.updateAdapter = RecordDeleteOrUpdateAdapter(9)
    }

    fun loadCredentials(id: Int): NtripClientCredentials? {
        // Blocks the calling thread until the read finishes.
        return loadAll().firstOrNull { it.id == id }
    }

    /** The saved caster with this name, or null. */
    fun loadByName(name: String): NtripClientCredentials? = loadAll().firstOrNull { it.name == name }

    /**
     * Runs read-only and outside a transaction; the result is cast unchecked to a credentials
     * list.
     */
    @Suppress("UNCHECKED_CAST")
    fun loadAll(): List<NtripClientCredentials> =
        performBlocking(db, true, false, SwitchFunction(18)) as List<NtripClientCredentials>
}
