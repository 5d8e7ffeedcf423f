/*
 * Gives access to a RealConnection session and a Dispatcher.
 */
package app.net.call;

public interface TransferContext {
    RealConnection getSession();

    Dispatcher getDispatcher();
}
