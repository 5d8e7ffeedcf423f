/*
 * Wraps another waiter with the owner it acts for, and records that owner in MutexImpl.OWNER when
 * the wrapped waiter is resumed; cleanup is passed straight through.
 */
package app.sync2;

import app.coroutine.SegmentCleanable;

import exif.Segment;

public final class MutexWaiterWrapper
implements SegmentCleanable {
    public final MutexImpl mutex;
    public final MutexWaiterWrapper delegate;
    public final Object owner;

    public MutexWaiterWrapper(MutexImpl mutexImpl, MutexWaiterWrapper mutexWaiterWrapper, Object object) {
        this.mutex = mutexImpl;
        this.delegate = mutexWaiterWrapper;
        this.owner = object;
    }

    @Override
    public final void cleanup(Segment segment, int n) {
        this.delegate.cleanup(segment, n);
    }

    public final void resumeOwned(Object object) {
        // This is set before delegating, whatever the delegated resume then does.
        MutexImpl.OWNER.set(this.mutex, this.owner);
        this.delegate.resumeOwned(object);
    }

    public final boolean tryResumeOwned(Object object, Object object2) {
        boolean resumed = this.delegate.tryResumeOwned(object, object2);
        // Only a successful resume records the owner; when the result is false, OWNER is left
        // untouched.
        if (resumed) {
            MutexImpl.OWNER.set(this.mutex, this.owner);
        }
        return resumed;
    }
}
