/*
 * Builds serializers for arrays, lists and nullable values by wrapping a given element serializer
 * in the matching serializer class.
 */
package app.serialization.builders

import app.serialization.serializers.ArraySerializer
import app.serialization.serializers.CollectionSerializer
import app.serialization.serializers.NullableSerializer
import app.serial2.Serializer
import kotlin.reflect.KClass

public fun <T : Any> arraySerializer(kClass: KClass<T>, elementSerializer: Serializer<T>): ArraySerializer<T> = ArraySerializer(kClass, elementSerializer)

public fun <T> listSerializer(elementSerializer: Serializer<T>): CollectionSerializer<T> = CollectionSerializer(elementSerializer, 0)

/**
 * A serializer whose descriptor already reports nullable is returned as is, so nullability is
 * never wrapped twice.
 */
@Suppress("UNCHECKED_CAST")
public fun <T : Any> Serializer<T>.nullableSerializer(): Serializer<T?> = if (descriptor.isNullable) this as Serializer<T?> else NullableSerializer(this)
