/*
 * Sealed base for polymorphic responses; every subtype must supply an integer status.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

@Serializable
sealed class WebSocketResponse {

    abstract val status: Int

}
