/*
 * Holds a lifecycle observer and its state in private fields, which the companion's static
 * accessors read from a given instance because the class has no instance getters.
 */
package androidx.lifecycle

class ObserverWithState {

    private var lifecycleObserver: LifecycleEventObserver? = null

    private var state: Lifecycle.State? = null

    fun E9QQvFN2PKV17s5tiuRT6qmz() {
        throw NullPointerException()
    }

    companion object {

        @JvmStatic
        fun getState(instance: ObserverWithState): Lifecycle.State? {
            return instance.state
        }

        @JvmStatic
        fun getLifecycleObserver(instance: ObserverWithState): LifecycleEventObserver? {
            return instance.lifecycleObserver
        }
    }
}
