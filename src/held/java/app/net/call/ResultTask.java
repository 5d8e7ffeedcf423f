/*
 * Runs one Job as a named task and delivers its JobResult to the LocationFix's queue. Any
 * Throwable from call is caught and wrapped in a JobResult built from the job and the failure, so
 * a job error never escapes a(). The result is queued only while activeJobs still contains the
 * job; otherwise it is dropped.
 */
package app.net.call;

import app.scheduler.a_2;

public final class ResultTask extends a_2 {
    public final Job job;
    public final LocationFix scheduler;

    public ResultTask(String name, Job job, LocationFix scheduler) {
        super(name);
        this.job = job;
        this.scheduler = scheduler;
    }

    @Override
    public final long a() {
        JobResult result;
        try {
            result = this.job.call();
        } catch (Throwable failure) {
            result = new JobResult(this.job, failure, 2);
        }

        LocationFix scheduler = this.scheduler;
        if (scheduler.activeJobs.contains(this.job)) {
            try {
                scheduler.queue.put(result);
            } catch (Throwable e) {
                // Exceptions from put are rethrown unchanged without being declared.
                throw sneakyThrow(e);
            }
        }

        return -1L;
    }

    /**
     * Rethrows the given exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
