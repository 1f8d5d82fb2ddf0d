/*
 * Serializable request for the votes on one post, identified by integer id, under serial name
 * get_votes.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("get_votes")
data class GetVotesForPostRequest(
    @SerialName("id")
    val id: Int
) : WebSocketRequest()
