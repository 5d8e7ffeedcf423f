package app.callbacks

import android.util.Log

class WakeLockReleaseHandler : Thread.UncaughtExceptionHandler {
    /** The handler installed before this one (not another of these), which ends the process. */
    private val previous: Thread.UncaughtExceptionHandler? =
        Thread.getDefaultUncaughtExceptionHandler().let { if (it is WakeLockReleaseHandler) it.previous else it }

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
        // The previous handler then deals with the crash as it would have without this one.
        previous?.uncaughtException(thread, tr)
    }
}
