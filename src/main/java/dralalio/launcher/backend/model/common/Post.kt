/*
 * Models a post that kotlinx.serialization can encode and decode.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/**
 * Image URL, content and vote options default to null, so decoded input may omit them.
 */
@Serializable
data class Post (
    val id: Int,
    val title: String,
    val type: String,
    val proOnly: Boolean,
    val timestamp: Long,
    val imgUrl: String? = null,
    val content: String? = null,
    val voteOptions: List<VoteOption>? = null
)
