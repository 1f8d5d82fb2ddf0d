package dralalio.launcher.stream

import dralalio.launcher.backend.model.common.Post
import kotlinx.coroutines.CoroutineScope

/**
 * Saves a received post and, when it has vote options, stores them as well.
 */
internal class HandleMessageCoroutine(
    private val streamModel: StreamModel,
    private val post: Post
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val postStore = streamModel.appContainer.database.postStore()
        postStore.savePost(PostEntity(post))

        // The post is saved either way; the options are stored only when there are some.
        post.voteOptions?.let {
            // Each option is tied to its parent post's id, with its data stored as text.
            val processedOptions = it.map { option ->
                VoteOptionEntity(option.id, post.id, option.data.toString())
            }

            postStore.updatePostSummaries(processedOptions)
        }
    }
}
