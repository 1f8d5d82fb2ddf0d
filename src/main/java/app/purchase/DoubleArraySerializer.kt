/*
 * Serializes a DoubleArray as a list of doubles for kotlinx.serialization;
 * PrimitiveArraySerializer drives the work and calls these hooks for the empty array, the builder,
 * the size and each element.
 */
package app.purchase

import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder

object DoubleArraySerializer : PrimitiveArraySerializer<Double, DoubleArray, DoubleArrayBuilder>(Double.serializer()) {
    override fun emptyArray(): DoubleArray = DoubleArray(0)

    override fun toBuilder(content: DoubleArray) = DoubleArrayBuilder(content)

    override fun collectionSize(content: DoubleArray) = content.size

    override fun writeContent(encoder: CompositeEncoder, content: DoubleArray, size: Int) {
        // Writes elements 0 to size minus 1 in order.
        repeat(size) {
            encoder.encodeDoubleElement(descriptor, it, content[it])
        }
    }

    /**
     * checkIndex is unused, and each decoded value is appended at the builder's end.
     */
    override fun elementDeserializedToBuilder(decoder: CompositeDecoder, index: Int, builder: DoubleArrayBuilder, checkIndex: Boolean) {
        builder.append(decoder.decodeDoubleElement(descriptor, index))
    }
}
