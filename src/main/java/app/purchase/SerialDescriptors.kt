/*
 * Helpers for kotlinx.serialization descriptors: a descriptor that builds its real descriptor only
 * on first use, a null-tolerant list-to-array conversion, and a way to collect a descriptor's
 * element names.
 */
package app.purchase

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind

/**
 * One shared empty array returned for every null or empty list.
 */
private val EMPTY_DESCRIPTORS: Array<SerialDescriptor> = emptyArray()

fun lazyDescriptor(producer: () -> SerialDescriptor): SerialDescriptor =
    object : SerialDescriptor {
        // producer runs once, on the first access to any member below, and each member then
        // forwards to its result.
        private val delegate: SerialDescriptor by lazy(producer)

        override val kind: SerialKind get() = delegate.kind
        override val serialName: String get() = delegate.serialName
        override val elementsCount: Int get() = delegate.elementsCount
        override fun getElementName(index: Int): String = delegate.getElementName(index)
        override fun getElementIndex(name: String): Int = delegate.getElementIndex(name)
        override fun getElementDescriptor(index: Int): SerialDescriptor =
            delegate.getElementDescriptor(index)
        override fun getElementAnnotations(index: Int): List<Annotation> =
            delegate.getElementAnnotations(index)
        override fun isElementOptional(index: Int): Boolean = delegate.isElementOptional(index)
    }

fun List<SerialDescriptor>?.toArrayOrEmpty(): Array<SerialDescriptor> {
    return if (isNullOrEmpty()) EMPTY_DESCRIPTORS else toTypedArray()
}

fun SerialDescriptor.elementNames(): Set<String> {
    // Generated descriptors already hold their names, so they are returned directly without
    // walking the indices.
    if (this is GeneratedSerialDescriptor) return this.elementNames
    val count = elementsCount
    val result = HashSet<String>(count)
    // Names are gathered by index into a set, so a repeated name appears only once.
    for (i in 0 until count) result.add(getElementName(i))
    return result
}
