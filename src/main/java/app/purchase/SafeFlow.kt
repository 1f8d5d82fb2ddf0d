/*
 * Lets subclasses emit values from collectImpl through a SafeCollector bound to the collecting
 * coroutine's context.
 */
package app.purchase

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.internal.SafeCollector

abstract class SafeFlow<T> : Flow<T> {
    abstract suspend fun collectImpl(collector: FlowCollector<T>)

    // The wrapping collector is released once collection completes or fails.
    final override suspend fun collect(collector: FlowCollector<T>) {
            val safeCollector = SafeCollector(collector, coroutineContext)
            try {
                collectImpl(safeCollector)
            } catch (e: Throwable) {
                safeCollector.releaseIntercepted()
                throw e
            }
        // Runs only on normal completion; the catch block handles release on failure before
        // rethrowing.
        safeCollector.releaseIntercepted()
    }
}
