/*
 * Runs as a daemon, so it never keeps the process alive, and it ends when interrupted.
 */
package app.gnss

/**
 * Background thread that runs GnssManager.checkTimeouts once a second, so a link that stays
 * silent is still dropped after its timeout and the data rate drops to zero.
 */
class GnssThread : Thread("GnssThread") {
    init {
        isDaemon = true
    }

    override fun run() {
        while (true) {
            try {
                sleep(1000L)
                GnssManager.checkTimeouts()
            } catch (e: InterruptedException) {
                // An interrupt during sleep ends the loop. Any other error is logged and the next
                // second is tried.
                return
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
