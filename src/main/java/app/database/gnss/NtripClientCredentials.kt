package app.database.gnss

/**
 * id is the only fixed field; every other field can be edited in place on a loaded record.
 */
data class NtripClientCredentials(
    val id: Int,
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
