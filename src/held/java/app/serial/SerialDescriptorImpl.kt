/*
 * Builds a fixed class descriptor from a ClassSerialDescriptorBuilder by copying its names,
 * element descriptors, annotations and optionality into arrays, so lookups by index are direct
 * array reads. Equality uses the serial name, the type parameters and each element's serial name
 * and kind. Hashing goes to a lazy SwitchProvider, and element text in toString comes from
 * SwitchTransform.
 */
package app.serial

import app.context.ProjectHelper
import app.serial.internal.DescriptorHolder
import app.serial.internal.SerialArrays

class SerialDescriptorImpl(
    override val serialName: String,
    override val kind: ProjectHelper,
    override val elementsCount: Int,
    typeParameters: List<SerialDescriptor>,
    builder: ClassSerialDescriptorBuilder,
) : SerialDescriptor, DescriptorHolder {

    /**
     * The set answers name membership, and duplicate names collapse in it. elementNameArray keeps
     * builder order and keeps duplicates for index lookups.
     */
    override val elementNames: Set<String> = builder.elementNames.toHashSet()
    val elementNameArray: Array<String> = builder.elementNames.toTypedArray()
    override fun getElementName(index: Int): String = elementNameArray[index]

    val _annotations = builder.annotations

    override val isNullable: Boolean = false

    val elementDescriptors: Array<SerialDescriptor> = SerialArrays.toDescriptorArray(builder.elementDescriptors)
    override fun getElementDescriptor(index: Int): SerialDescriptor = elementDescriptors[index]

    val elementAnnotations = builder.elementAnnotations.toTypedArray()

    val elementOptional = builder.elementOptionality.toBooleanArray()
    override fun isElementOptional(index: Int): Boolean = elementOptional[index]

    // Hash code is computed once, on first use
    val overallHash = lazy(SwitchProvider(this, 0))
    /**
     * When names repeat, the last index wins, so the names [a, b, a] give a=2 and b=1.
     */
    val indexByName: Map<String, Int> = elementNameArray.withIndex().map { it.value to it.index }.toMap()
    val typeParametersDescriptors: Array<SerialDescriptor> = SerialArrays.toDescriptorArray(typeParameters)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SerialDescriptorImpl) return false
        if (serialName != other.serialName) return false
        if (!typeParametersDescriptors.contentEquals(other.typeParametersDescriptors)) return false
        if (elementsCount != other.elementsCount) return false
        // Only element serial names and kinds are compared, so element names, optionality and
        // annotations do not affect equality.
        for (index in 0 until elementsCount) {
            if (elementDescriptors[index].serialName != other.getElementDescriptor(index).serialName) return false
            if (elementDescriptors[index].kind != other.getElementDescriptor(index).kind) return false
        }
        return true
    }

    override fun hashCode(): Int = (overallHash.value as Number).toInt()

    /**
     * Gives serialName followed by the SwitchTransform text for each index, comma-separated inside
     * parentheses. With zero elements the result is just serialName().
     */
    override fun toString(): String =
        (0 until elementsCount).joinToString(", ", "$serialName(", ")", transform = SwitchTransform(this, 0))

}
