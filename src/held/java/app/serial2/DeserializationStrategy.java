/*
 * Contract for turning Decoder input into a value, which a SerialDescriptor describes.
 */
package app.serial2;

import app.serial.SerialDescriptor;

import serialization.io.Decoder;

public interface DeserializationStrategy {
    public Object deserialize(Decoder decoder);

    public SerialDescriptor getDescriptor();
}
