/*
 * Pairs an attribute field name with its value, which may be null.
 */
package app.map4

data class ExtAttributeValue(
    val field: String,
    val value: Any?
)
