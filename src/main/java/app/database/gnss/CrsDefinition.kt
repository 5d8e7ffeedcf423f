/*
 * Room entity holding a name, crsType and definition text per row; the unique index on name
 * rejects a second row with an existing name.
 */
package app.database.gnss

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    indices = [Index(value = ["name"], unique = true)]
)
data class CrsDefinition(
    @PrimaryKey(autoGenerate = true) val id: Int,
    val name: String,
    // case-sensitive
    @ColumnInfo(collate=ColumnInfo.BINARY)
    val crsType: String,
    val definition: String,
)
