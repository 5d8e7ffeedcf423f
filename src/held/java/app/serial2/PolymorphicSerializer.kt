/*
 * A serializer for a base class whose descriptor is built through DispatchFunction0 on first
 * access and then cached.
 */
package app.serial2

import app.serial.DispatchFunction0
import kotlin.LazyThreadSafetyMode
import kotlin.reflect.KClass

class PolymorphicSerializer(val baseClass: KClass<*>): c0.b() {
    val annotations: List<Annotation> = emptyList()
    /**
     * PUBLICATION lets racing threads each compute the value, but only the first result is kept.
     */
    val lazyDescriptor = lazy(LazyThreadSafetyMode.PUBLICATION, DispatchFunction0(this, 29))
    override val descriptor: a0.f
        get() = lazyDescriptor.value as a0.f
    override fun toString(): String = "kotlinx.serialization.PolymorphicSerializer(baseClass: $baseClass)"
}
