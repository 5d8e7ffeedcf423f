/*
 * Only TEXT, INTEGER and REAL report text input; BOOLEAN, BLOB, DATE and DATETIME do not.
 */
package app.map4

/**
 * Column type of an external (GeoPackage, shapefile, GeoJSON) table, in ordinal order: TEXT 0,
 * INTEGER 1, REAL 2, BOOLEAN 3, BLOB 4, DATE 5, DATETIME 6 (the feature editor picks by ordinal).
 */
enum class ColumnType {
    TEXT,
    INTEGER,
    REAL,
    BOOLEAN,
    BLOB,
    DATE,
    DATETIME;

    /** Types the feature editor edits in a text box. */
    fun hasTextInput(): Boolean = this == TEXT || this == INTEGER || this == REAL
}
