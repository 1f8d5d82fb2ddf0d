package dralalio.launcher.stream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Body of [StreamModel]'s `refreshPosts`: restores the stored post ids if needed,
 * publishes the posts already cached, fetches the missing ones and drops stale entries.
 */
internal class RefreshPostsContinuation(val streamModel: StreamModel) {

    suspend operator fun invoke() {
        if (streamModel.postIds.isEmpty()) {
            val string = streamModel.appContainer.sharedPreferences.getString("dralalio.launcher.key.STREAM_POST_IDS", null)
            if (string != null) {
                // Each comma-separated element must parse as an integer; any other text makes
                // toInt throw NumberFormatException.
                streamModel.postIds.addAll(string.splitToSequence(",").map(String::toInt).toList())
            }
            // With nothing in memory and nothing stored, there is no cache lookup or fetch.
            if (streamModel.postIds.isEmpty()) {
                return
            }
        }
        // A later id-list response replaces postIds on the main thread, so this walks a copy.
        val postIds = streamModel.postIds.toList()
        val cachedIds = HashSet<Int>()
        val store = streamModel.appContainer.database.postStore()
        for (entity in store.loadPostsByIds(postIds)) {
            cachedIds.add(entity.id)
            val post = ClientPost(entity, store.loadPostsByPage(entity.id), streamModel.appContainer.json)
            // Only addPost runs on the main dispatcher; loading stays on the caller's context.
            withContext(Dispatchers.Main, StoreVoteCoroutine(post, this))
        }
        val message = "Posts found in cache: [" + cachedIds.joinToString() + "]"
        // Posts missing from the cache are loaded one by one
        for (id in postIds) {
            if (!cachedIds.contains(id)) {
                streamModel.requestPost(id)
            }
        }
        // This runs only after every missing post has been fetched.
        store.removeStalePosts(postIds)
    }
}
