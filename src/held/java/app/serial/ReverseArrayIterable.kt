/*
 * Wraps an ObjectArrayList so that each for-loop gets its own fresh ReverseArrayIterator.
 */
package app.serial

import app.serial.internal.ObjectArrayList

class ReverseArrayIterable constructor(val array: ObjectArrayList) : Iterable<Any?> {
    override fun iterator(): Iterator<Any?> = ReverseArrayIterator(array)
}
