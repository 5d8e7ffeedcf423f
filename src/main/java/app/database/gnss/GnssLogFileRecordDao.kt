/*
 * Declares Room's DAO interface for GnssLogFileRecord, whose insert replaces on conflict and
 * returns the row id. It also holds a hand-written class that loads every row through
 * SwitchFunction(17) and deletes through LogFileRecordAction.
 */
package app.database.gnss

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.Update
import androidx.room.util.performBlocking
import app.serial.SwitchFunction

@Dao
interface GnssLogFileRecordDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(crs: GnssLogFileRecord): Long

    @Update
    suspend fun update(crs: GnssLogFileRecord)

    @Delete
    suspend fun delete(crs: GnssLogFileRecord)

    @Query("select * from GnssLogFileRecord")
    fun getAll(): List<GnssLogFileRecord>

    @Query("select * from GnssLogFileRecord where id = :logId")
    suspend fun getById(logId: Long): GnssLogFileRecord
}

class GnssLogFileRecordDaoImpl(val db: RoomDatabase) {
    /**
     * Variants 3, 6 and 7 select the GnssLogFileRecord SQL in the shared adapters, and
     * LogFileRecordAction reaches them through these fields.
     */
    val __insertAdapterOfGnssLogFileRecord = RecordInsertAdapter(3)
    val __deleteAdapterOfGnssLogFileRecord = RecordDeleteOrUpdateAdapter(6)
    val __updateAdapterOfGnssLogFileRecord = RecordDeleteOrUpdateAdapter(7)

    // read-only, outside a transaction
    @Suppress("UNCHECKED_CAST")
    fun loadAll(): List<GnssLogFileRecord> =
        performBlocking(db, true, false, SwitchFunction(17)) as List<GnssLogFileRecord>

    fun delete(rec: GnssLogFileRecord) {
        // Variant 0 of LogFileRecordAction runs the delete adapter, which matches on id only,
        // inside a write transaction.
        performBlocking(db, false, true, LogFileRecordAction(this, rec, 0))
    }
}
