package app.database.gnss

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.RoomDatabase
import androidx.room.Update

@Dao
interface GnssInstrumentConnectionRecordDao {
    /**
     * Insert aborts on a duplicate device combination or instrumentName. An id of 0 gets a
     * generated id.
     */
    @Insert
    suspend fun insert(rec: GnssInstrumentConnectionRecord)

    @Update
    suspend fun update(rec: GnssInstrumentConnectionRecord)

    @Delete
    suspend fun delete(rec: GnssInstrumentConnectionRecord)
}

class GnssInstrumentConnectionRecordDaoImpl(val __db: RoomDatabase) {
    val __insertAdapterOfGnssInstrumentConnectionRecord = RecordInsertAdapter(1)

    init {
        RecordDeleteOrUpdateAdapter(2)
        RecordDeleteOrUpdateAdapter(3)
    }
}
