/*
 * Pairs a folder with a display name: toString shows only the name, while equality and hashing use
 * both, so two entries match only when name and folder match.
 */
package app.layers2

import java.io.File

class FolderEntry(val folder: File, val name:String) {
    override fun toString(): String {
        return name
    }
    override fun hashCode(): Int {
        var prime = 31
        var h = (prime * name.hashCode())
        h += folder.hashCode()
        return h
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FolderEntry) return false
        if(name != other.name) return false
        if(folder != other.folder) return false
        return  true
    }
}
