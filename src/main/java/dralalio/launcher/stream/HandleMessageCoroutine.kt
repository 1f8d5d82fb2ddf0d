package dralalio.launcher.stream

import app.purchase.Continuation
import app.purchase.Function2
import app.purchase.SuspendLambda
import dralalio.launcher.backend.model.common.Post
import kotlinx.coroutines.CoroutineScope

/**
 * Saves a received post and, when it has vote options, stores them as well.
 */
internal class HandleMessageCoroutine(
    private val streamModel: StreamModel,
    private val post: Post,
    completion: Continuation<*>?
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    private lateinit var scope: CoroutineScope

    override fun create(value: Any?, continuation: Continuation<*>): Continuation<Unit> {
        val coroutine = HandleMessageCoroutine(streamModel, post, continuation)
        coroutine.scope = value as CoroutineScope
        return coroutine
    }

    override fun invoke(p0: Any?, p1: Any?): Any? {
        // Each call builds a fresh copy bound to the given scope, so repeated invocations share no
        // state.
        return (create(p0, p1 as Continuation<*>) as HandleMessageCoroutine).invokeSuspend(Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val postStore = streamModel.appContainer.components.postStore
        postStore.savePost(PostEntity(post))

        // The post is saved either way; posts without vote options yield null instead of Unit.
        return post.voteOptions?.let {
            // Each option is tied to its parent post's id, with its data stored as text.
            val processedOptions = it.map { option ->
                VoteOptionEntity(option.id, post.id, option.data.toString())
            }

            postStore.updatePostSummaries(processedOptions)
            Unit
        }
    }
}
