/*
 * Room entity holding one NTRIP caster's connection settings; id is generated by the database on
 * insert.
 */
package app.database.gnss

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class NtripClientCredentials(
    @PrimaryKey(autoGenerate = true) val id: Int,
    var name: String,
    var address: String,
    var port: Int,
    var mountpoint: String,
    var username: String,
    var password: String,
    var ntripVersion: Int,
    var sendGga: Boolean
) {
}
