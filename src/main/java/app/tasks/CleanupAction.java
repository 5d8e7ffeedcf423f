package app.tasks;

import app.gnss2.ConnectionListener;
import app.gnss2.NmeaOutput;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Kind 0 tells the listener the connection dropped; any other kind tells it the connection is up. A
 * missing listener is skipped in both cases, and Unit is returned so the action fits Function0.
 */
public final class CleanupAction implements Function0 {
    public final int kind;
    public final UsbSerialConnection owner;

    public CleanupAction(UsbSerialConnection owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                ConnectionListener listener = this.owner.getListener();
                if (listener != null) {
                    listener.onDisconnected(this.owner);
                }
                return Unit.INSTANCE;
            default:
                NmeaOutput output = this.owner;
                ConnectionListener outputListener = output.getListener();
                if (outputListener != null) {
                    outputListener.onConnected();
                }
                return Unit.INSTANCE;
        }
    }

}
