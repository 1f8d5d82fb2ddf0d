/*
 * Supplies the ArrayList hooks for a collection serializer base: an empty ArrayList is the
 * builder, elements go in by index, and the finished builder is returned directly as the List.
 */
package app.purchase

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor

internal class ArrayListSerializer<T>(element: KSerializer<T>) : CollectionSerializerBase<T, List<T>, ArrayList<T>>(element) {
    override val descriptor: SerialDescriptor = ListDescriptor(element.descriptor)

    override final fun builder(): ArrayList<T> { return ArrayList() }

    override final fun ArrayList<T>.builderSize(): Int { return size }

    /**
     * An existing ArrayList is reused as the builder, so later inserts change that same list; any
     * other List is copied first.
     */
    override final fun List<T>.toBuilder(): ArrayList<T> { return this as? ArrayList<T> ?: ArrayList(this) }

    override final fun List<T>.collectionIterator(): Iterator<T> { return this.iterator() }

    override final fun List<T>.collectionSize(): Int { return size }

    override final fun ArrayList<T>.insert(index: Int, element: T): Unit { add(index, element) }

    override final fun ArrayList<T>.toResult(): List<T> { return this }

    /**
     * Pre-sizes the builder when the expected element count is known.
     */
    override final fun ArrayList<T>.checkCapacity(size: Int) { ensureCapacity(size) }
}
