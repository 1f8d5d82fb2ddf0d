/*
 * Pairs a backend Post with the integer view type StreamAdapter switches on; the constructors
 * derive that type from the post's type string, build a local post, or rebuild a Post from stored
 * rows.
 */
package dralalio.launcher.stream

import android.util.SparseIntArray
import kotlinx.serialization.json.Json
import dralalio.launcher.backend.model.common.Post
import dralalio.launcher.backend.model.common.VoteOption

internal data class ClientPost(val type: Int, val post: Post) {
    var sparseArray: SparseIntArray? = null

    /**
     * For posts created on the client.
     */
    constructor(type: Int, title: String, timestamp: Long)
            : this(type, Post(0, title, "local", false, timestamp))

    // 4 giveaway, 3 vote, 2 article
    constructor(post: Post)
            : this(when (post.type) {
        "giveaway" -> 4
        "vote" -> 3
        else -> 2
    }, post)

    /**
     * Bit 0 of flags becomes proOnly; an empty option list gives null options, and each option's
     * non-null data is parsed as JSON.
     */
    constructor(entity: PostEntity, list: List<VoteOptionEntity>, optionMapper: Json)
            : this (Post(entity.id, entity.title, entity.type, (entity.flags and 0x1) == 0x1, entity.timestamp, entity.imgUrl, entity.content,
            when {
                list.isEmpty() -> null
                else -> list.map { option -> VoteOption(option.id, option.data?.let { optionMapper.parseToJsonElement(it) }) }
            }))

    companion object {
        // Type 1 is the chiplet layout in StreamAdapter; the post gets id 0.
        fun create(title: String, timeStamp: Long) = ClientPost(1, title, timeStamp)
    }
}
