/*
 * Serializable get_post_ids WebSocket reply with an Int status and a nullable list of Int ids.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
@SerialName("get_post_ids")
data class GetAllPostIdsResponse(
    override val status: Int,
    val data: List<Int>?
): WebSocketResponse()
