/*
 * Declares a cancellable unit of work that yields a JobResult through call or fallback and can
 * create a RealConnection.
 */
package app.net.call;

import java.security.NoSuchAlgorithmException;

public interface Job {
    Job unwrap();

    RealConnection createSession() throws NoSuchAlgorithmException;

    JobResult call();

    void cancel();

    JobResult fallback() throws NoSuchMethodException, NoSuchAlgorithmException;

    boolean isReady();
}
