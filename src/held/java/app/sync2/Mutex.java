/*
 * Owner-aware lock contract; lock takes a Continuation and returns Object, the form Kotlin gives a
 * suspending call.
 */
package app.sync2;

import app.select.SelectClause;

import kotlin.coroutines.Continuation;

public interface Mutex {
    SelectClause getOnLock();

    boolean holdsLock(Object owner);

    boolean isLocked();

    Object lock(Object owner, Continuation continuation);

    boolean tryLock(Object owner);

    void unlock(Object owner);
}
