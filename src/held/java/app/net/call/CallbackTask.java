/*
 * Adapts a RequestFailure to c_2: invoking k() calls cancel on the wrapped object.
 */
package app.net.call;

import t4.c_2;

public final class CallbackTask extends c_2 {
    public final RequestFailure task;

    public CallbackTask(RequestFailure task) {
        this.task = task;
    }

    @Override
    public final void k() {
        this.task.cancel();
    }
}
