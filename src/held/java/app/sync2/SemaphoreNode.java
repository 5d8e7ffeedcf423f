/*
 * Queue node that also serves as a SemaphoreWaiter, passing n to its superclass.
 */
package app.sync2;

public final class SemaphoreNode
extends SemaphoreQueueNode
implements SemaphoreWaiter {
    public SemaphoreNode(int n) {
        super(n);
    }
}
