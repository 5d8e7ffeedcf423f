/*
 * Declares Room's DAO interface for GnssInstrumentConnectionRecord and a hand-written class. The
 * class inserts through adapter variant 1 and deletes by device with raw SQL inside a write
 * transaction. It reads all rows by casting the result of SwitchFunction(15) on a connection that
 * the caller supplies.
 */
package app.database.gnss

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.RoomDatabase
import androidx.room.Update
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteConnection
import app.serial.SwitchFunction

@Dao
interface GnssInstrumentConnectionRecordDao {
    @Insert
    suspend fun insert(rec: GnssInstrumentConnectionRecord)

    @Update
    suspend fun update(rec: GnssInstrumentConnectionRecord)

    @Delete
    suspend fun delete(rec: GnssInstrumentConnectionRecord)
}

class GnssInstrumentConnectionRecordDao_Impl(val db: RoomDatabase) {
    val insertAdapter = RecordInsertAdapter(1)

    val deleteAdapter = RecordDeleteOrUpdateAdapter(2)

    val updateAdapter = RecordDeleteOrUpdateAdapter(3)

    fun add(rec: GnssInstrumentConnectionRecord) {
        performBlocking(db, false, true) { insertAdapter.insert(it, rec) }
    }

    /** Removes the records saved for this device name and interface index. */
    fun deleteBy(deviceName: String, index: Int) {
        performBlocking(db, false, true) { connection ->
            val _stmt = connection.prepare("DELETE FROM GnssInstrumentConnectionRecord WHERE deviceName = ? AND interfaceIndex = ?")
            try {
                // Placeholders are numbered from 1 in the order they appear in the SQL text.
                _stmt.bindText(1, deviceName)
                _stmt.bindLong(2, index.toLong())
                _stmt.step()
            } finally {
                // Closing in finally frees the statement even when binding or stepping throws.
                _stmt.close()
            }
        }
    }

    /** Every saved record, read on the given connection. */
    @Suppress("UNCHECKED_CAST")
    fun readAll(connection: SQLiteConnection): List<GnssInstrumentConnectionRecord> =
        SwitchFunction(15).invoke(connection) as List<GnssInstrumentConnectionRecord>
}
