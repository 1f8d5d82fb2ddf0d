@file:JvmName("WebSocketRequestCodec")

package dralalio.launcher.backend.model.common

import kotlinx.serialization.StringFormat

/**
 * The sealed class's serializer adds the "type" discriminator and knows every subclass, so no
 * module registration is needed.
 */
fun encode(request: WebSocketRequest, format: StringFormat): String =
    format.encodeToString(WebSocketRequest.serializer(), request)
