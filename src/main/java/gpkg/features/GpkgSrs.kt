/*
 * One spatial reference system; its authority and code form the projection lookup key.
 */
package gpkg.features

data class GpkgSrs(
    val srsId: Int,
    val srsName: String,
    val authority: String,
    val code: Int,
    val definition: String,
    val description: String
)
