/*
 * Both methods take the object's lock before touching the shared counters.
 */
package app.gnss

/**
 * Counts the bytes a stream receives. Once a second has passed since the last report, update()
 * hands the count of that period and the current time to handler and starts a new period.
 */
class NmeaBuffer {
    var handler: ((Int, Long) -> Any?)? = null
    var count = 0
    /** Time of the first byte since the counters were reset. */
    var firstTime = 0L
    /** Start of the current reporting period. */
    var lastTime = 0L
    /** Time of the latest byte. */
    var lastSecondaryTime = 0L

    @Synchronized
    fun add(size: Int) {
        val now = System.currentTimeMillis()
        if (firstTime == 0L) firstTime = now
        if (lastTime == 0L) lastTime = now
        lastSecondaryTime = now
        count += size
        update()
    }

    fun update() {
        val report: Int
        val now = System.currentTimeMillis()
        synchronized(this) {
            // lastTime stays 0 until the first byte arrives, so nothing is reported before any
            // data. For example, 200, 300 and 100 bytes at t, t+400 and t+1100 ms report 600 at
            // t+1100.
            if (lastTime == 0L || now - lastTime < 1000) return
            report = count
            count = 0
            lastTime = now
        }
        // When update() is called on its own, the handler runs after the lock is released. When
        // called through add(), the lock is still held.
        handler?.invoke(report, now)
    }
}
