/*
 * Filters directory listings by file-name ending, chosen by an integer kind; only the name is
 * checked.
 */
package app.files

import java.io.File
import java.io.FilenameFilter
import java.util.Locale

class FileNameFilter(private val kind: Int) : FilenameFilter {

    override fun accept(file: File?, name: String): Boolean {
        return when (kind) {
            // The GTX match needs no dot, so "a.GTX" and "datagtx" both pass. Kinds 1 and 2 both
            // accept swm2.
            FILE_KIND_GTX -> name.lowercase(Locale.ROOT).endsWith("gtx")
            FILE_KIND_TEXT_VECTOR -> name.lowercase(Locale.getDefault()).endsWith("swm2")
            FILE_KIND_VECTOR -> name.lowercase(Locale.getDefault()).endsWith("swm2")
            else -> name.lowercase(Locale.ROOT).endsWith(".swmt") || name.lowercase(Locale.ROOT).endsWith(".swmr")
        }
    }

    companion object {
        internal const val FILE_KIND_GTX = 0
        internal const val FILE_KIND_VECTOR = 1
        internal const val FILE_KIND_TEXT_VECTOR = 2
    }
}
