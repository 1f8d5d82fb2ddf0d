/*
 * Reply to get_post with a status code and the post, whose data may be null.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("get_post")
data class GetPostByIdResponse(
    override val status: Int,
    val data: Post?
) : WebSocketResponse()
