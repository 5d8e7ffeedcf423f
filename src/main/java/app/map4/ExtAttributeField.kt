/*
 * Describes one attribute column: its name, type, length, and primary-key and read-only flags.
 */
package app.map4

data class ExtAttributeField(
    val name: String,
    val dataType: ColumnType,
    val length: Int,
    val primaryKey: Boolean,
    val readonly: Boolean
)
