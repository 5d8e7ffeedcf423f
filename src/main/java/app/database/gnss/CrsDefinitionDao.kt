/*
 * Declares Room's DAO interface for CrsDefinition and a hand-written class that runs each write
 * through performBlocking on a writable connection inside a transaction. Inserts and deletes use
 * shared adapter variant 0, and updates use variant 1. getById casts the result of
 * SwitchFunction(14) to a list and picks the first matching id in memory.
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
interface CrsDefinitionDao {
    @Insert
    suspend fun insert(crs: CrsDefinition)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(crs: CrsDefinition)

    @Delete
    suspend fun delete(crs: CrsDefinition)

    @Query("select * from CrsDefinition")
    suspend fun getAll(): List<CrsDefinition>
}

class CrsDefinitionDao_Impl(val db: RoomDatabase) {
    val insertAdapter = RecordInsertAdapter(0)

    val deleteAdapter = RecordDeleteOrUpdateAdapter(0)

    val updateAdapter = RecordDeleteOrUpdateAdapter(1)

    fun insert(crs: CrsDefinition) {
        // The insert query turns an id of 0 into NULL, so SQLite picks the new id; a repeated name
        // aborts the insert.
        performBlocking(db, false, true) { insertAdapter.insert(it, crs) }
    }

    fun update(crs: CrsDefinition) {
        // Variant 1 is UPDATE OR REPLACE, so if the new name clashes with another row's name, that
        // other row is deleted instead of the update failing.
        performBlocking(db, false, true) { updateAdapter.handle(it, crs) }
    }

    fun delete(crs: CrsDefinition) {
        performBlocking(db, false, true) { deleteAdapter.handle(it, crs) }
    }

    /** Null when no row has this id. */
    @Suppress("UNCHECKED_CAST")
    fun getById(id: Int): CrsDefinition? =
        (performBlocking(db, true, false, SwitchFunction(14)) as List<CrsDefinition>).firstOrNull { it.id == id }
}
