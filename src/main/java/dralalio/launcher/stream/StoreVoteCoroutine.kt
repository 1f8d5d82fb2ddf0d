package dralalio.launcher.stream

import kotlinx.coroutines.CoroutineScope

/**
 * Registers a refreshed post by its id and passes it on to the adapter's items.
 */
internal class StoreVoteCoroutine(
    private val post: ClientPost,
    private val refresh: RefreshPostsContinuation
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // put replaces any earlier entry with the same post id.
        refresh.streamModel.clientPosts.put(post.post.id, post)
        refresh.streamModel.postAdapter.posts.add(post)
    }
}
