package dralalio.launcher.stream

import dralalio.launcher.backend.model.common.Post

/**
 * A flattened copy of a [Post]; bit 0 of [flags] marks pro-only posts.
 */
data class PostEntity(
        val id: Int,
        val title: String,
        val type: String,
        val timestamp: Long,
        val imgUrl: String?,
        val content: String?,
        var flags: Int,
)
{
	/**
	 * proOnly is stored as bit 0 of flags, 1 when true and 0 when false, the bit ClientPost reads
	 * back.
	 */
	constructor(p: Post) : this(p.id, p.title, p.type, p.timestamp, p.imgUrl, p.content, if (p.proOnly) 1 else 0)
}
