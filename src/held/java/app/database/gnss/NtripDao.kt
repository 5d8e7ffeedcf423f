package app.database.gnss

import androidx.room.RoomDatabase
import androidx.room.util.performBlocking

class NtripDao(val __db: RoomDatabase) {
    val insertAdapter: RecordInsertAdapter

    val deleteAdapter: RecordDeleteOrUpdateAdapter

    val updateAdapter: RecordDeleteOrUpdateAdapter

    init {
        this.insertAdapter = RecordInsertAdapter(4)
        this.deleteAdapter = RecordDeleteOrUpdateAdapter(8)
        this.updateAdapter = RecordDeleteOrUpdateAdapter(9)
    }

    /**
     * Returns null when no row matches the id.
     */
    fun loadCredentials(id: Int): NtripClientCredentials? {
        val block = androidx.room.support.b(id, 6)
        // Blocks the calling thread until the read finishes; a result of another type would throw
        // on the cast.
        return performBlocking(__db, true, false, block) as NtripClientCredentials?
    }
}
