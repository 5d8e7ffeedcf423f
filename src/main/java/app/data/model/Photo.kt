package app.data.model

/**
 * Data holder only. remarks is never null, though it may be empty.
 */
class Photo (
    val id: Long,
    val uuid: String,
    /** may be empty string */
    var remarks: String,
    val photoPath: String
)
