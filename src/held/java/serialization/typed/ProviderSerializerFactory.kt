/*
 * Builds serializers by calling a SwitchFunction with the type-argument serializers and casting
 * its result.
 */
package serialization.typed

import app.serial.SwitchFunction
import app.serial2.Serializer

internal class ProviderSerializerFactory(private val provider: SwitchFunction) : SerializerFactory() {
    override fun create(typeArgumentsSerializers: List<Serializer?>): Serializer = provider(typeArgumentsSerializers) as Serializer
}
