package dralalio.launcher.stream

/**
 * Wraps a function as a [Runnable].
 */
private class RunnableAction(private val action: () -> Unit) : Runnable {
    /**
     * Each run calls the wrapped function on whichever thread runs it.
     */
    override fun run() = action.invoke()
}
