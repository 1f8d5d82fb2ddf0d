/*
 * Serializable request for a single post by its integer id, registered under the serial name
 * get_post.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("get_post")
data class GetPostByIdRequest(
    @SerialName("id")
    val id: Int
) : WebSocketRequest()
