/*
 * Holds one named attribute with its column type and changeable value.
 */
package model

import app.map4.ColumnType

class Attribute(
    val name: String,
    val dataType: ColumnType,
    var value: Any?
)
