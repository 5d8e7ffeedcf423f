/*
 * Combines both strategies, so one object can serialize and also deserialize.
 */
package app.serial2;

public interface Serializer
extends SerializationStrategy,
DeserializationStrategy {
}
