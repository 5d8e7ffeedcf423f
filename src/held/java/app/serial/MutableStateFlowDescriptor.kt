package app.serial

import app.context.ProjectHelper

/**
 * Descriptor for a MutableStateFlow that forwards everything to the original
 * descriptor except for the serial name.
 */
class MutableStateFlowDescriptor(val original: SerialDescriptor) : SerialDescriptor {

    /**
     * Only the serial name is replaced. It is the same for every wrapped descriptor, regardless of
     * what the original reports.
     */
    override val serialName: String = "kotlinx.coroutines.flow.MutableStateFlow"
    /**
     * The getters read through on each call, so this always reflects the current state of the
     * original descriptor.
     */
    override val isNullable: Boolean get() = original.isNullable
    override val elementsCount: Int get() = original.elementsCount
    override fun getElementName(index: Int): String = original.getElementName(index)
    override fun getElementDescriptor(index: Int): SerialDescriptor = original.getElementDescriptor(index)
    override fun isElementOptional(index: Int): Boolean = original.isElementOptional(index)
    override val kind: ProjectHelper
        get() = original.kind

}
