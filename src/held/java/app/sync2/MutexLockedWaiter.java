/*
 * Wraps a cancellable continuation that is waiting on a MutexImpl, together with the owner it
 * locks for, and records that owner in MutexImpl.OWNER when the wait is resumed. Resumption goes
 * through tryResume or resumeInternal. Every other call, including cleanup, cancellation and plain
 * resumeWith, is forwarded unchanged to the wrapped continuation.
 */
package app.sync2;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function3;

import app.coroutine.CancelHandler;
import app.coroutine.CancellableContinuationImpl;
import app.coroutine.SegmentCleanable;
import app.coroutine.WaiterContinuation;

import app.gnss.sidebar.ActionDispatcher;

import exif.ExifNode;
import exif.Segment;

public final class MutexLockedWaiter
implements WaiterContinuation,
SegmentCleanable {
    public final MutexImpl mutex;
    public final CancellableContinuationImpl delegate;
    public final Object owner;

    public MutexLockedWaiter(MutexImpl mutexImpl, CancellableContinuationImpl cancellableContinuationImpl, Object object) {
        this.mutex = mutexImpl;
        this.delegate = cancellableContinuationImpl;
        this.owner = object;
    }

    @Override
    public final void cleanup(Segment segment, int n) {
        this.delegate.cleanup(segment, n);
    }

    @Override
    public final ExifNode tryResume(Object object, Function3 function3) {
        // The value must be Unit, or the cast throws ClassCastException; the Function3 passed in
        // is not used, and a type-1 MutexUnlockHandler built around this waiter is passed on
        // instead.
        Unit unit = (Unit) object;
        MutexUnlockHandler handler = new MutexUnlockHandler(this.mutex, this, 1);
        ExifNode token = this.delegate.tryResume(unit, handler);
        // A null token means the resume did not take place, so OWNER is left as it was.
        if (token != null) {
            // the lock now belongs to this waiter's owner
            MutexImpl.OWNER.set(this.mutex, this.owner);
        }
        return token;
    }

    @Override
    public final CoroutineContext getContext() {
        return this.delegate.getContext();
    }

    @Override
    public final void resumeInternal(Object object, Function3 function3) {
        Unit unit = (Unit) object;
        // Unlike tryResume, this records the owner before resuming, with no success check.
        MutexImpl.OWNER.set(this.mutex, this.owner);
        ActionDispatcher actionDispatcher = new ActionDispatcher(10, this.mutex, this);
        CancellableContinuationImpl delegate = this.delegate;
        // Resumes with the delegate's own resumeToken and a CancelHandler that wraps an
        // ActionDispatcher built from this mutex and this waiter.
        delegate.resumeWithHandler(unit, delegate.resumeToken, new CancelHandler(actionDispatcher, 0));
    }

    @Override
    public final boolean cancel(Throwable object) {
        return this.delegate.cancel(object);
    }

    @Override
    public final boolean isCancelled() {
        return this.delegate.isCancelled();
    }

    @Override
    public final void completeResume(Object object) {
        this.delegate.completeResume(object);
    }

    @Override
    public final void resumeWith(Object object) {
        this.delegate.resumeWith(object);
    }
}
