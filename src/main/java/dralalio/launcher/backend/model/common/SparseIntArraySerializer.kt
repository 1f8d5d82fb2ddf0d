/*
 * Converts an Android SparseIntArray to and from a serialized map with string keys and int values.
 * serialize walks the array by position and writes each key and value into consecutive element
 * slots. deserialize reads slots back in pairs until the decoder reports the end, and puts each
 * pair into a new array.
 */
package dralalio.launcher.backend.model.common

import android.util.SparseIntArray
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.descriptors.mapSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeCollection

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object SparseIntArraySerializer : KSerializer<SparseIntArray> {
    /**
     * Keys are carried as strings, so they are converted with toString on write and toInt on read.
     */
    private val keySerializer = String.serializer()
    private val valueSerializer = Int.serializer()

    /**
     * A map descriptor makes the encoder lay the entries out as key/value pairs rather than as a
     * plain list.
     */
    override val descriptor: SerialDescriptor =
            mapSerialDescriptor(
                PrimitiveSerialDescriptor(SparseIntArray::class.java.simpleName + ":key", PrimitiveKind.STRING),
                PrimitiveSerialDescriptor(SparseIntArray::class.java.simpleName + ":value", PrimitiveKind.INT)
            )

    override fun serialize(encoder: Encoder, value: SparseIntArray) {
        // The size passed is the number of entries, not the number of slots.
        encoder.encodeCollection(descriptor, value.size()) {
            // Each entry takes two element slots: the key as a string, then the value
            var index = 0
            // position indexes the array's entries in ascending key order, while index counts
            // slots, so after n entries index is 2n.
            var position = 0
            while (position < value.size()) {
                // For example, the entry 3→7 writes slot 0 as "3" and slot 1 as 7.
                encodeSerializableElement(descriptor, index++, keySerializer, value.keyAt(position).toString())
                encodeSerializableElement(descriptor, index++, valueSerializer, value.valueAt(position))
                position++
            }
        }
    }

    /**
     * put replaces an existing key, so if a key appears twice the last value wins.
     */
    override fun deserialize(decoder: Decoder): SparseIntArray = SparseIntArray().apply {
        decoder.decodeStructure(descriptor) {
            while (true) {
                val keyIndex = decodeElementIndex(descriptor)
                if (keyIndex == CompositeDecoder.DECODE_DONE) {
                    break
                }
                // toInt throws NumberFormatException for a non-numeric key, which aborts the whole
                // decode.
                val key = decodeSerializableElement(descriptor, keyIndex, keySerializer).toInt()
                // The value's slot index is read straight after the key's, so each key must be
                // followed directly by its value.
                val value = decodeSerializableElement(descriptor, decodeElementIndex(descriptor), valueSerializer)
                put(key, value)
            }
        }
    }
}
