package dralalio.launcher.text

import app.purchase.CollectionHelpers
import app.purchase.Resumable
import app.purchase.SuspendBlock
import app.purchase.TwoArgFunction
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that collects the app list for the font dialog.
 */
private class FontAppListLoader(
    private val owner: TypingAnimationCoroutine,
    completion: Resumable<*>?
) : SuspendBlock(2, completion), TwoArgFunction {
    private var scope: CoroutineScope? = null

    override fun create(value: Any?, completion: Resumable<*>?): Resumable<Unit> {
        val loader = FontAppListLoader(owner, completion)
        // Each call gets a fresh instance holding its own scope, leaving this instance's scope
        // untouched.
        loader.scope = value as CoroutineScope?
        @Suppress("UNCHECKED_CAST")
        return loader as Resumable<Unit>
    }

    override fun invoke(value: Any?, completion: Any?): Any? {
        // The body never suspends, so invoke returns the copied font list directly.
        return (create(value, completion as Resumable<*>?) as FontAppListLoader).invokeSuspend(Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        return CollectionHelpers.toList(owner.owner.owner.controller.getDialog().getFonts().getAll())
    }
}
