package app.purchase

import dralalio.launcher.util.BRException
import dralalio.launcher.util.PVException
import java.io.Serializable

/**
 * Base of suspend state machines: runs [invokeSuspend] and passes its outcome on to [completion].
 */
internal abstract class BaseContinuation(val completion: Continuation<Any?>) : Continuation<Any?>, CoroutineStackFrame, Serializable {

    override fun getStackTraceElement(): StackTraceElement? = getStackTraceElementImpl()

    /**
     * Invoked once this state machine instance has finished running.
     */
    protected open fun releaseIntercepted() {
    }

    public open fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        throw UnsupportedOperationException("create(Any?;Continuation) has not been overridden")
    }

    /**
     * Null when completion is not itself a stack frame.
     */
    override fun getCallerFrame(): CoroutineStackFrame? = completion as? CoroutineStackFrame

    final override fun resumeWith(result: Result<Any?>) {
        // This loop unrolls recursion in current.resumeWith(param) to make saner and shorter stack traces on resume
        var current = this
        var param = result
        while (true) {
            probeCoroutineResumed(current)
            with(current) {
                val completion = completion
                val outcome: Result<Any?> =
                    try {
                        val outcome = invokeSuspend(param)
                        // Suspended: return without resuming completion, because a later
                        // resumeWith call continues this machine.
                        if (outcome === COROUTINE_SUSPENDED) return
                        Result.success(outcome)
                    } catch (exception: Throwable) {
                        // Exceptions are not rethrown here; they travel up to completion as a
                        // failure result.
                        Result.failure(exception)
                    }
                // Only reached on completion or failure, never on suspension.
                releaseIntercepted() // this state machine instance is terminating
                // Nested state machines are resumed in this loop rather than recursively, keeping
                // the stack flat.
                if (completion is BaseContinuation) {
                    // unrolling recursion via loop
                    current = completion
                    param = outcome
                } else {
                    // top-level completion reached -- invoke and return
                    completion.resumeWith(outcome)
                    return
                }
            }
        }
    }

    @Throws(BRException::class, PVException::class)
    protected abstract fun invokeSuspend(result: Result<Any?>): Any?

    override fun toString(): String {
        // Falls back to the class name when no stack trace element is available.
        return "Continuation at ${getStackTraceElement() ?: this::class.java.name}"
    }
}
