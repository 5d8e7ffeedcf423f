package app.callbacks

import android.util.Log

class WakeLockReleaseHandler : Thread.UncaughtExceptionHandler {
    /**
     * On any uncaught exception, every held wake lock is released. Each release sits in its own
     * try, so one failure does not stop the rest.
     */
    override fun uncaughtException(thread: Thread, tr: Throwable) {
        WakeLockHolder.instances.let {
            Log.e("WakeLock", "Release all wakelocks")
            it.forEach { holder ->
                try {
                    holder.release()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // The exception is rethrown so the crash continues after the locks are released.
        throw tr
    }
}
