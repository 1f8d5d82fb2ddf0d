/*
 * Serializable get_post_ids WebSocket request that carries the lastSync value as a Long.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
@SerialName("get_post_ids")
data class GetAllPostIdsRequest(
    val lastSync: Long
): WebSocketRequest()
