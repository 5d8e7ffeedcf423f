/*
 * Accepts a file name when its default-locale lowercase form ends with a dot plus extension; every
 * value of filesOnly applies this same test.
 */
package app.csvimport

import java.io.File
import java.io.FilenameFilter
import java.util.Locale

class FileExtensionFilter(private val extension: String, val filesOnly: Int) : FilenameFilter {
    override fun accept(dir: File?, name: String?): Boolean {
        return when (filesOnly) {
            0 -> {
                return name!!.lowercase(Locale.getDefault()).endsWith(".$extension")
            }

            else -> {
                return  name!!.lowercase(Locale.getDefault()).endsWith(".$extension")
            }
        }
    }
}
