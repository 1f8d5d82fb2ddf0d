/*
 * Serializes IntArray values by way of an IntArrayBuilder. Encoding writes the first size ints
 * with their own indices, and decoding appends each decoded int to the builder.
 */
package app.purchase

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder

object IntArraySerializer : KSerializer<IntArray>,
    PrimitiveArraySerializer<Int, IntArray, IntArrayBuilder>(Int.serializer()) {
    override fun empty(): IntArray = IntArray(0)

    override fun toBuilder(collection: IntArray): IntArrayBuilder = IntArrayBuilder(collection)

    override fun collectionSize(collection: IntArray): Int = collection.size

    override fun readElement(decoder: CompositeDecoder, index: Int, builder: IntArrayBuilder, checkIndex: Boolean) {
        // The index selects the element to decode, but the value is appended in arrival order and
        // checkIndex is not used.
        builder.append(decoder.decodeIntElement(descriptor, index))
    }

    override fun CompositeEncoder.writeContent(content: IntArray, size: Int) {
        for (i in 0 until size)
            encodeIntElement(descriptor, i, content[i])
    }
}
