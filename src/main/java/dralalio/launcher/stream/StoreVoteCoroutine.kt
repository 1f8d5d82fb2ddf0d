package dralalio.launcher.stream

import app.purchase.Continuation
import app.purchase.Function2
import app.purchase.ObjectRef
import app.purchase.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * Registers a refreshed post by its id and passes it on to the adapter's items.
 */
internal class StoreVoteCoroutine(
    private val ref: ObjectRef<ClientPost>,
    completion: Continuation<*>?,
    private val refresh: RefreshPostsContinuation,
    private val seen: HashSet<*>,
    private val postStore: PostStore
) : SuspendLambda(2, completion),
    Function2<Any?, Any?, Any?> {
    private lateinit var scope: CoroutineScope

    override fun create(value: Any?, continuation: Continuation<*>): Continuation<Unit> {
        val coroutine =
            StoreVoteCoroutine(ref, continuation, refresh, seen, postStore)
        coroutine.scope = value as CoroutineScope

        return coroutine
    }

    override fun invoke(p0: Any?, p1: Any?): Any? {
        // Each call builds a fresh copy, so repeated invocations share no state.
        return (create(p0, p1 as Continuation<*>) as StoreVoteCoroutine)
            .invokeSuspend(Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        // ref.element is read when this runs, not when the coroutine is created; put replaces any
        // earlier entry with the same post id.
        refresh.streamModel.postIds.put(ref.element.post.id, ref.element)
        refresh.streamModel.postAdapter.items.removeStalePosts(ref.element)

        return Unit
    }
}
