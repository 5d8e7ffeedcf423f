/*
 * Holds one data layer's name, type, point shape, colors, line width, two flags and label field.
 */
package app.projectdb

data class OldDataLayer(
    val name: String,
    val dataType: String,
    val pointShape: String,
    val pointColor: Int,
    val lineColor: Int,
    val polygonColor: Int,
    val lineWidth: Int,
    val active: Boolean,
    val drawn: Boolean,
    val labelField: String,
)
