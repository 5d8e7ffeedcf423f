/*
 * Wraps one prebuilt serializer as a factory that ignores type arguments; factories compare equal
 * when their serializers do.
 */
package serialization.typed

import app.serial2.Serializer

internal class FixedSerializerFactory(private val serializer: Serializer) : SerializerFactory() {
    override fun create(typeArgumentsSerializers: List<Serializer?>) = serializer

    override fun equals(other: Any?) = other is FixedSerializerFactory && other.serializer == serializer

    override fun hashCode() = serializer.hashCode()
}
