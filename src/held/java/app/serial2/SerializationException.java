/*
 * Exception for serialization failures; the message-only constructor passes 0 to
 * SerializerException, and the other passes the cause along.
 */
package app.serial2;

import serialization.typed.SerializerException;

public final class SerializationException
extends SerializerException {
    public SerializationException(String string) {
        super(string, 0);
    }

    public SerializationException(String string, Throwable throwable) {
        super(string, throwable);
    }
}
