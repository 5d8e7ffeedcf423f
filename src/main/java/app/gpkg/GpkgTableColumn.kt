/*
 * Immutable record of one table column: two names and a type.
 */
package app.gpkg

data class GpkgTableColumn(
    val fieldName: String,
    val colName: String,
    val dataType: String
)
