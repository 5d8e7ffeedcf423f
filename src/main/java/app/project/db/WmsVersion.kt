/*
 * Holds a dotted numeric version string and compares versions part by part as integers.
 */
package app.project.db

class WmsVersion(
    version: String?
) : Comparable<WmsVersion> {

    val value: String

    /**
     * Only digit groups separated by dots pass, so "1.3.0" is accepted while "1.3a", "" and null
     * throw.
     */
    init {
        if (version == null) {
            throw IllegalArgumentException("Version can not be null")
        } else if (!version.matches("[0-9]+(\\.[0-9]+)*".toRegex())) {
            throw IllegalArgumentException("Invalid version format")
        }
        value = version
    }

    override fun compareTo(other: WmsVersion): Int {
        return compareWith(other)
    }

    /**
     * Missing trailing parts count as 0, so "1.3" equals "1.3.0", and "1.1.1" is less than "1.3.0"
     * because 1 < 3 at the second part; a null argument compares as smaller.
     */
    fun compareWith(version: WmsVersion?): Int {
        val current = version ?: return 1
        var thisParts = value.split(".")
        var thatParts = current.value.split(".")
        var length = Math.max(thisParts.size, thatParts.size)
        for (i in 0 until length) {
            var thisPart = if (i < thisParts.size) {
                thisParts[i].toInt()
            } else {
                0
            }
            var thatPart = if (i < thatParts.size) {
                thatParts[i].toInt()
            } else {
                0
            }
            if (thisPart < thatPart) {
                return -1
            } else if (thisPart > thatPart) {
                return 1
            }
        }
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else if (other == null) {
            return false
        } else if (javaClass != other.javaClass) {
            return false
        } else {
            return compareWith(other as WmsVersion) == 0
        }
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

}
