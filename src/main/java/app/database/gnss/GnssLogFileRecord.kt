/*
 * Room entity for a log file: fileName is unique, startTime has a non-unique index, and id and
 * endTime can be changed after creation.
 */
package app.database.gnss

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    indices = [
        Index(value=["fileName"], unique = true),
        Index(value=["startTime"], unique = false),
    ],
)
data class GnssLogFileRecord(
    @PrimaryKey(autoGenerate = true) var id: Long,
    val fileName: String,
    val startTime: Long,
    var endTime: Long,
)
