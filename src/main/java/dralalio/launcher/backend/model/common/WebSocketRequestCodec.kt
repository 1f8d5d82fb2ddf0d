@file:JvmName("WebSocketRequestCodec")

package dralalio.launcher.backend.model.common

import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.StringFormat

/**
 * PolymorphicSerializer adds a type discriminator; subclasses must be registered in the format's
 * module.
 */
fun encode(request: WebSocketRequest, format: StringFormat): String =
    format.encodeToString(PolymorphicSerializer(WebSocketRequest::class), request)
