/*
 * Runs tasks from a shared TaskRunner2 on the current thread until the pool offers no next task.
 * Pool state is only touched while holding the pool's lock. Each run ends with afterRun, which
 * gets the task's returned delay, before the next task is fetched. The thread carries the task's
 * name while it runs.
 */
package app.scheduler

import app.context.ProjectHelper
import java.util.logging.Level

class TaskRunner(
    private val pool: TaskRunner2
) : Runnable {
    override fun run() {
        // The running count is raised under the same lock that hands out the first task. With no
        // task the thread ends at once, before its name is changed.
        var task = synchronized(pool) {
            pool.runningCount++
            pool.nextTask()
        } ?: return // End the thread because there's nothing else to do.

        val callerThread = Thread.currentThread()
        val oldName = callerThread.name
        try {
            while (true) {
                callerThread.name = task.name
                val delayNanos: Long

                // A task without a queue throws here, and the outer catch reports that as a failed
                // run.
                val queue = task.queue!!
                val logger = pool.logger
                val loggingEnabled = logger.isLoggable(Level.FINE)
                // startNanos is only read when logging was enabled, so -1L just means nothing was
                // measured.
                val startNanos = if (loggingEnabled) {
                    queue.runner.backend
                    val messageParts = "starting"
                    val messagePrefix = System.nanoTime()
                    ProjectHelper.logFormatted(logger, task, queue, messageParts)
                    messagePrefix
                } else -1L

                // Run the task and log what happened.
                try {
                    delayNanos = task.execute()
                } catch(e: Throwable) {
                    if (loggingEnabled) {
                        queue.runner.backend

                        val string = ProjectHelper.formatDuration(System.nanoTime() - startNanos)

                        ProjectHelper.logFormatted(logger, task, queue, "failed a run in $string")
                    }
                    throw e
                }
                if (loggingEnabled) {
                    queue.runner.backend

                    ProjectHelper.logFormatted(
                        logger,
                        task,
                        queue,
                        "finished run in ${ProjectHelper.formatDuration(System.nanoTime() - startNanos)}"
                    )
                }
                // Reporting the run and taking the next task happen in one lock hold; a null task
                // ends the loop, and the finally block still restores the name.
                val nextTask = synchronized(pool) {
                    TaskRunner2.afterRun(pool, task, delayNanos, true)
                    pool.nextTask()
                } ?: return
                task = nextTask
            }
        } catch (e: Throwable) {
            // Report the failed run; an interruption is handed back to the thread instead of rethrown.
            synchronized(pool) { TaskRunner2.afterRun(pool, task, -1L, false) }
            if (e !is InterruptedException) throw e
            Thread.currentThread().interrupt()
        } finally {
            callerThread.name = oldName
        }
    }
}
