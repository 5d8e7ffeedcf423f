package app.database.gnss

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.Update

@Dao
interface CrsDefinitionDao {
    @Insert
    suspend fun insert(crs: CrsDefinition)

    /**
     * With REPLACE, an update that takes another row's name removes that row instead of aborting.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(crs: CrsDefinition)

    @Delete
    suspend fun delete(crs: CrsDefinition)

    @Query("select * from CrsDefinition")
    suspend fun getAll(): List<CrsDefinition>
}

/**
 * Adapter variants here must stay the CrsDefinition entries of the shared adapters.
 */
class CrsDefinitionDaoImpl(val __db: RoomDatabase) {
    val __insertAdapterOfCrsDefinition = RecordInsertAdapter(0)

    init {
        RecordDeleteOrUpdateAdapter(0)
    }

    val __updateAdapterOfCrsDefinition = RecordDeleteOrUpdateAdapter(1)
}
