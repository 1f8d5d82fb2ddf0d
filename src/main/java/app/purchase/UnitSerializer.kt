/*
 * Serializes Kotlin's Unit by delegating the descriptor, encoding and decoding to an
 * ObjectSerializer that holds the Unit instance under the serial name kotlin.Unit.
 */
package app.purchase

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * [KSerializer] for the [Unit] object.
 */
object UnitSerializer : KSerializer<Unit> {
    private val unitSerializer = ObjectSerializer<Unit>("kotlin.Unit", Unit)

    override val descriptor: SerialDescriptor get() = unitSerializer.descriptor

    override fun serialize(encoder: Encoder, value: Unit) = unitSerializer.serialize(encoder, value)

    override fun deserialize(decoder: Decoder) = unitSerializer.deserialize(decoder)
}
