/*
 * Maps each attribute kind to its stored text, and marks which kinds hold media files rather than
 * typed values.
 */
package app.db

/**
 * Data type of a feature layer's attribute field, in ordinal order: Text 0, Numeric 1, Options 2,
 * Checklist 3, Photo 4, Audio 5, Video 6 (the shapefile export picks by ordinal).
 * attribute_fields.data_type and attribute_values.data_type hold dbValue. AppUtils.findIconType
 * upper-cases the stored text before comparing.
 */
enum class AttributeType(val dbValue: String) {
    Text("TEXT"),
    Numeric("NUMERIC"),
    Options("OPTIONS"),
    Checklist("CHECKLIST"),
    Photo("PHOTO"),
    Audio("AUDIO"),
    Video("VIDEO");

    /** The name shown for the type in the attribute list. */
    val displayName: String
        get() = name

    /** Photo, audio and video values are file names in the project's Media folder. */
    fun isMedia(): Boolean = this == Photo || this == Audio || this == Video
}
