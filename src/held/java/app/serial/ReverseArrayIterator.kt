package app.serial

import app.serial.internal.ObjectArrayList

// Counts down the remaining elements while yielding them from first to last
class ReverseArrayIterator(val array: ObjectArrayList) : Iterator<Any?> {

    /**
     * Starts at the list's count at construction, so an empty list gives hasNext() false straight
     * away.
     */
    var remaining: Int = array.count

    override fun hasNext(): Boolean {
        return remaining > 0
    }

    override fun next(): Any? {
        // Index is count minus remaining. With count 3 this gives 0, 1, 2, so the walk is first to
        // last. Count is re-read on every call.
        val index = array.count - remaining--
        return array.elements[index]
    }
}
