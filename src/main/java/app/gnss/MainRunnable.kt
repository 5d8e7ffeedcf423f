/*
 * The observeForever observers are never removed here, so the stamps keep updating for the life of
 * the process.
 */
package app.gnss

/**
 * Posted to the main thread by GnssManager's init, since LiveData observers must be added there:
 * every change of a connection state stamps its time, which checkTimeouts measures the
 * Connecting timeout from.
 */
class MainRunnable : Runnable {
    override fun run() {
        // LiveData also delivers a value that is already set when the observer registers, which
        // stamps the time at once.
        GnssManager.connectionState.observeForever {
            GnssManager.lastConnectTime = System.currentTimeMillis()
        }
        GnssManager.secondaryConnectionState.observeForever {
            GnssManager.lastSecondaryConnectTime = System.currentTimeMillis()
        }
    }
}
