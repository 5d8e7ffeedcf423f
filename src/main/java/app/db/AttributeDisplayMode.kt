/*
 * Three choices with no extra data; callers compare the constant itself.
 */
package app.db

/**
 * When the attributes of a just-recorded feature are offered for editing (pref_show_attr_record):
 * always, never, or only if the layer has a photo, audio or video field.
 */
enum class AttributeDisplayMode {
    ALWAYS,
    NEVER,
    IF_MEDIA
}
