/*
 * Message casting a vote for one option on a post; serial name "vote" identifies this
 * WebSocketRequest subtype.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("vote")
data class VoteRequest(
    val postId: Int,
    val optionId: Int,
) : WebSocketRequest()
