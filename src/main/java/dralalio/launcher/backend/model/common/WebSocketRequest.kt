/*
 * Sealed base, so requests serialize polymorphically, each subtype chosen by its serial name.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

@Serializable
sealed class WebSocketRequest
