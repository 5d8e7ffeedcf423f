/*
 * Contract for writing a value to an Encoder, which a SerialDescriptor describes.
 */
package app.serial2;

import app.serial.SerialDescriptor;

import serialization.io.Encoder;

public interface SerializationStrategy {
    public SerialDescriptor getDescriptor();

    public void serialize(Encoder encoder, Object value);
}
