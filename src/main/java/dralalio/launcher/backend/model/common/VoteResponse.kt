/*
 * Reply to a vote carrying only a status; it is named "vote" like the request, in a separate
 * hierarchy.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("vote")
data class VoteResponse(
    override val status: Int,
) : WebSocketResponse()
