/*
 * Declares Room's DAO interface for GnssInstrumentModel and a hand-written class that holds insert
 * (variant 2), delete (4) and update (5) adapters for TransactionAction to use. Reads run
 * read-only and outside a transaction.
 */
package app.database.gnss

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.Update
import androidx.room.util.performBlocking
import app.serial.SwitchFunction

@Dao
interface GnssInstrumentModelDao {
    @Insert
    suspend fun insert(crs: GnssInstrumentModel)

    @Update
    suspend fun update(crs: GnssInstrumentModel)

    @Delete
    suspend fun delete(crs: GnssInstrumentModel)

    @Query("select * from GnssInstrumentModel")
    suspend fun getAll(): List<GnssInstrumentModel>
}

/**
 * queryById reloads the whole list on every call and searches it in memory.
 */
class GnssInstrumentModelDaoImpl(val db: RoomDatabase) {
    /**
     * TransactionAction reads these adapters directly, so renaming or hiding them breaks it.
     */
    val __insertAdapterOfGnssInstrumentModel = RecordInsertAdapter(2)
    val __deleteAdapterOfGnssInstrumentModel = RecordDeleteOrUpdateAdapter(4)
    val __updateAdapterOfGnssInstrumentModel = RecordDeleteOrUpdateAdapter(5)

    /** The models the user added (isBuiltIn = 0). */
    @Suppress("UNCHECKED_CAST")
    fun fetchAll(): List<GnssInstrumentModel> =
        performBlocking(db, true, false, SwitchFunction(16)) as List<GnssInstrumentModel>

    /** Null when no user-added model has this id. */
    fun queryById(id: Int): GnssInstrumentModel? = fetchAll().firstOrNull { it.id == id }
}
