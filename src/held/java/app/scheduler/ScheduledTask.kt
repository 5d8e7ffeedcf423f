package app.scheduler

abstract class ScheduledTask(
    /** The name of this task, also used as the name of the thread that runs it. */
    val name: String
) {
    var queue: AttributesFragment? = null
    val daemon: Boolean = true
    var nextRunTime: Long = -1L

    override fun toString() = name

    /**
     * Returns the delay in nanoseconds before the next run; the tasks here return -1 when nothing
     * is left to do.
     */
    abstract fun execute(): Long
}
