/*
 * Decodes a collection by filling a mutable builder and converting it to the final collection at
 * the end. The builder starts either empty or from an existing collection, and new elements are
 * placed after the ones it already holds. decodeInto drives the whole read: it opens the
 * structure, then either reads a declared size and hands it to readRemaining, or loops over
 * element indices until DECODE_DONE. It closes the structure before calling toResult. Subclasses
 * supply the builder conversions, sizing and per-element reads.
 */
package app.purchase

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder

internal sealed class CollectionSerializer<Element : Any?, Collection, Builder : Any?> : KSerializer<Collection> {

    override fun deserialize(decoder: Decoder): Collection {
        return decodeInto(decoder, null)
    }

    protected abstract fun toResult(builder: Builder): Collection

    protected abstract fun toBuilder(collection: Collection): Builder

    protected abstract fun emptyBuilder(): Builder

    protected abstract fun builderSize(builder: Builder): Int

    /**
     * Prepares the builder [builder] to receive [requiredCapacity] more elements.
     */
    protected abstract fun initBuilder(builder: Builder, requiredCapacity: Int)

    fun decodeInto(decoder: Decoder, collection: Collection?) : Collection {
        // A non-null collection seeds the builder, so decoding appends to it rather than replacing
        // it.
        val builder = collection?.let { toBuilder(it) } ?: emptyBuilder()
        // The builder's size before decoding is the offset for decoded indices; with 3 existing
        // elements, decoded index 0 lands at 3.
        val startIndex = builderSize(builder)
        val compositeDecoder = decoder.beginStructure(descriptor)
        if (compositeDecoder.decodeSequentially()) {
            readRemaining(compositeDecoder, builder, startIndex, readSize(compositeDecoder, builder))
        } else {
            while (true) {
                val i = compositeDecoder.decodeElementIndex(descriptor)
                if (i == CompositeDecoder.DECODE_DONE) break
                readElement(compositeDecoder, startIndex + i, builder)
            }
        }
        // Closed only after every element has been read, so the decoder's structure stays balanced
        // before the builder is converted.
        compositeDecoder.endStructure(descriptor)
        return toResult(builder)
    }

    private fun readSize(
        decoder: CompositeDecoder,
        builder: Builder
    ): Int {
        // The declared size reaches initBuilder before any element is read.
        val size = decoder.decodeCollectionSize(descriptor)
        initBuilder(builder, size)
        return size
    }

    protected abstract fun readElement(
        decoder: CompositeDecoder, index: Int, builder: Builder, checkIndex: Boolean = true
    )

    protected abstract fun readRemaining(
        decoder: CompositeDecoder,
        builder: Builder,
        startIndex: Int,
        size: Int
    )

    protected abstract fun iterator(collection: Collection): Iterator<Element>

    protected abstract fun collectionSize(collection: Collection): Int
}
