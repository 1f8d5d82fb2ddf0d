/*
 * Writes a ByteArray for kotlinx.serialization one byte per descriptor index and reads it back by
 * appending each decoded byte to a ByteArrayWrapper.
 */
package app.purchase

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder

object ByteArraySerializer : PrimitiveArraySerializer<Byte, ByteArray, ByteArrayWrapper>(
    BuiltinDescriptors.arrayDescriptor(DescriptorSource.BYTE)
), KSerializer<ByteArray> {
    override fun getSize(content: ByteArray): Int {
        return content.size
    }

    override fun serializeContent(encoder: CompositeEncoder, content: ByteArray, size: Int) {
        // Writes only indices below size, and getSize supplies the full array length.
        for (i in 0 until size) {
            encoder.encodeByteElement(descriptor, i, content[i])
        }
    }

    override fun readElement(decoder: CompositeDecoder, index: Int, builder: ByteArrayWrapper, checkIndex: Boolean) {
        // Elements are appended in decode order, so the rebuilt array follows the order of the
        // decoder's calls.
        builder.append(decoder.decodeByteElement(descriptor, index))
    }

    override fun emptyArray(): ByteArray {
        return ByteArray(0)
    }

    override fun toWrapper(content: ByteArray): ByteArrayWrapper {
        return ByteArrayWrapper(content)
    }
}
