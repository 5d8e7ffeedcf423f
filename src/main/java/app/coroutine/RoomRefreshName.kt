/*
 * Coroutine context element that carries one fixed name under its own companion key, so a context
 * holds at most one; equality and hash follow that name.
 */
package app.coroutine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class RoomRefreshName : AbstractCoroutineContextElement(Key) {
    val name: String = "Room Invalidation Tracker Refresh"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RoomRefreshName) return false
        return name == other.name
    }

    override fun hashCode(): Int = name.hashCode()

    /**
     * Formatted like the kotlinx CoroutineName text, so debug output reads the same.
     */
    override fun toString(): String = "CoroutineName($name)"

    companion object Key : CoroutineContext.Key<RoomRefreshName>
}
