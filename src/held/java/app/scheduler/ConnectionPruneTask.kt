package app.scheduler

import app.net.call.RealConnection
import app.net.call.RealConnectionPool
import thread.EmptyUtil

/**
 * kind 0 runs a function once; kind 1 prunes a connection pool.
 */
class ConnectionPruneTask private constructor(
    val kind: Int,
    val target: Any,
    name: String): ScheduledTask(name) {

    constructor(name: String, function: () -> Unit): this(0, function, name)
    constructor(pool: RealConnectionPool, name: String): this(1, pool, name)

    override fun execute(): Long {
        when (kind) {
            0 -> {
                val function = target as () -> Unit
                function()
                // One-shot: the function never asks to run again.
                return -1L
            }
            else -> {
                val pool = target as RealConnectionPool
                val now = System.nanoTime()

                val aliveConnections = pool.aliveConnections
                /* Any entry of this map fails the cast to its expected type. */
                val states = aliveConnections.values.iterator()
                if (states.hasNext()) {
                    states.next()!!.javaClass
                    throw ClassCastException()
                }
                for (connection in pool.connections) {
                    if (aliveConnections[connection.route.socketName] != null) {
                        throw ClassCastException()
                    }
                }

                /* Find either a connection to evict, or the time that the next eviction is due. */

                var earliestIdleAtNs = now - pool.keepAliveNs + 1L
                var idleConnectionCount = 0
                var oldestIdleAtNs = Long.MAX_VALUE
                var inUseConnectionCount = 0
                var evictableConnection: RealConnection? = null
                var oldestIdleConnection: RealConnection? = null

                for (connection in pool.connections) {
                    synchronized(connection) {
                        /* If the connection is in use, keep searching. */
                        if (pool.cleanup(connection, now) > 0) {
                            inUseConnectionCount++
                        } else {
                            val idleAtNanos = connection.idleAtNanos
                            // Lowering the cutoff on each match leaves the earliest-idle
                            // connection as the candidate.
                            if (idleAtNanos < earliestIdleAtNs) {
                                evictableConnection = connection
                                earliestIdleAtNs = idleAtNanos
                            }
                            if (aliveConnections[connection.route.socketName] != null) {
                                throw ClassCastException()
                            }
                            idleConnectionCount++
                            if (idleAtNanos < oldestIdleAtNs) {
                                oldestIdleConnection = connection
                                oldestIdleAtNs = idleAtNanos
                            }
                        }
                    }
                }

                /* With too many idle connections, the one idle the longest is evicted. */
                if (evictableConnection == null) {
                    // Without an expired connection, more than 5 idle ones still forces out the
                    // oldest; otherwise the cutoff is reset to -1.
                    if (idleConnectionCount > 5) {
                        earliestIdleAtNs = oldestIdleAtNs
                        evictableConnection = oldestIdleConnection
                    } else {
                        earliestIdleAtNs = -1L
                        evictableConnection = null
                    }
                }

                // When nothing is evicted, the wait is keep-alive less time already idle: idle
                // since 3 s, keep-alive 5 s, now 6 s gives 2 s.
                val connection = evictableConnection
                if (connection != null) {
                    /* We've found a connection to evict. Remove it from the list, then close it outside of the synchronized block. */
                    val evicted = synchronized(connection) {
                        // Rechecked under the lock: a new call or a changed idle time since the
                        // scan cancels the eviction.
                        if (connection.calls.isNotEmpty() || connection.idleAtNanos != earliestIdleAtNs) {
                            false
                        } else {
                            // Marked before removal so no new call picks up a connection about to
                            // close.
                            connection.noNewCalls = true
                            pool.connections.remove(connection)
                            true
                        }
                    }
                    if (evicted) {
                        if (aliveConnections[connection.route.socketName] != null) {
                            throw ClassCastException()
                        }

                        EmptyUtil.closeQuietly(connection.socket)

                        // With the pool empty, pending cleanup runs are cancelled.
                        if (pool.connections.isEmpty()) pool.cleanupQueue.cancelAll()
                    }
                    // 0 asks for an immediate rerun, whether or not the eviction went through.
                    return 0L
                } else if (oldestIdleConnection != null) {
                    /* A connection will be ready to evict soon. */
                    return oldestIdleAtNs + pool.keepAliveNs - now
                } else if (inUseConnectionCount > 0) {
                    /* All connections are in use. It'll be at least the keep alive duration 'til we run again. */
                    return pool.keepAliveNs
                } else {
                    /* No connections, idle or in use. */
                    return -1L
                }
            }
        }
    }
}
