/*
 * Serializes a BooleanArray as a list of boolean elements by filling in the primitive array
 * serializer hooks: size and writeContent when encoding, and toResult and readElement when
 * decoding into a BooleanArrayBuilder.
 */
package app.purchase

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder

object BooleanArraySerializer: PrimitiveArraySerializer<Boolean, BooleanArray, BooleanArrayBuilder>(Boolean.serializer()),
    KSerializer<BooleanArray> {
    override fun collectionSize(content: BooleanArray): Int = content.size
    override fun empty(): BooleanArray = BooleanArray(0)
    override fun toResult(content: BooleanArray): BooleanArrayBuilder = BooleanArrayBuilder(content)
    override fun writeContent(encoder: CompositeEncoder, content: BooleanArray, size: Int) {
        // Writes only the first size entries, each at its own element index in the descriptor.
        for (i in 0 until size) encoder.encodeBooleanElement(descriptor, i, content[i])
    }
    override fun readElement(decoder: CompositeDecoder, index: Int, builder: BooleanArrayBuilder, checkIndex: Boolean) {
        // The value is appended, so elements land in the builder in the order they are read.
        builder.append(decoder.decodeBooleanElement(descriptor, index))
    }
}
