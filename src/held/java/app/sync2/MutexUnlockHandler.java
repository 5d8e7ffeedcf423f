/*
 * Function3 callback that unlocks a MutexImpl, either for a stored owner (type 0) or for the owner
 * of a resumed MutexLockedWaiter (any other type); its three arguments are ignored, and it always
 * returns Unit.INSTANCE.
 */
package app.sync2;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class MutexUnlockHandler
implements Function3 {
    public final int $type;
    public final MutexImpl mutex;
    public final Object $owner;

    public MutexUnlockHandler(MutexImpl mutexImpl, Object object, int n) {
        this.$type = n;
        this.mutex = mutexImpl;
        this.$owner = object;
    }

    @Override
    public final Object invoke(Object object, Object object2, Object object3) {
        switch (this.$type) {
            case 0: {
                this.mutex.unlock(this.$owner);
                return Unit.INSTANCE;
            }
            default: {
                // here the captured object is the waiter that was resumed
                MutexLockedWaiter waiter = (MutexLockedWaiter) this.$owner;
                // OWNER is set to the waiter's owner first, so the field and the owner passed to
                // unlock on the next line are the same object.
                MutexImpl.OWNER.set(this.mutex, waiter.owner);
                this.mutex.unlock(waiter.owner);
                return Unit.INSTANCE;
            }
        }
    }
}
