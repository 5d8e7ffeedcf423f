package app.database.gnss

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.Update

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
 * Variants 2, 4 and 5 are the GnssInstrumentModel entries of the shared adapters. Changing them
 * points these adapters at another table.
 */
class GnssInstrumentModelDaoImpl(val __db: RoomDatabase) {
    val __insertAdapterOfGnssInstrumentModel = RecordInsertAdapter(2)
    val __deleteAdapterOfGnssInstrumentModel = RecordDeleteOrUpdateAdapter(4)

    init {
        RecordDeleteOrUpdateAdapter(5)
    }
}
