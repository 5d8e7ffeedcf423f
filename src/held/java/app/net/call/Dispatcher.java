/*
 * Declares dispatcher operations: enqueueing a RealConnection, discarding a t_2 target, reporting
 * idleness, taking the next Job and exposing pending entries.
 */
package app.net.call;

import d4.a_2;
import d4.t_2;

import java.security.NoSuchAlgorithmException;

import kotlin.collections.ArrayDeque;

public interface Dispatcher {
    a_2 getMetrics();

    boolean enqueue(RealConnection connection);

    boolean discard(t_2 target);

    boolean isIdle();

    Job takeNext() throws NoSuchAlgorithmException;

    ArrayDeque getPending();
}
