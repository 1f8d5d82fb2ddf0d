/*
 * Abstract storage contract for cached posts and their vote-option entities.
 */
package dralalio.launcher.stream

abstract class PostStore {
    abstract fun loadPostsByIds(list: List<Int>): List<PostEntity>

    /**
     * Given a post's id, returns that post's vote-option entities.
     */
    abstract fun loadPostsByPage(i: Int): List<VoteOptionEntity>

    abstract fun removeStalePosts(list: List<Int>)

    abstract fun savePost(postEntity: PostEntity)

    abstract fun updatePostSummaries(list: List<VoteOptionEntity>)
}
