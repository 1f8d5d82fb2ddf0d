package dralalio.launcher.util

import androidx.lifecycle.Gk1czgQMXS9tFu
import androidx.lifecycle.L3iWUQjhKwkz5z
import androidx.lifecycle.WY9TzVkNwyxP9gv6D3
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A lifecycle-aware observable that only calls its observers after an explicit call to [emit].
 *
 * Note that only one observer is going to be notified of each value.
 */
open class SingleLiveEvent<T> : L3iWUQjhKwkz5z<T>() {

    /**
     * Set by emit and cleared by the first wrapper to see it, so each emit reaches at most one
     * observer.
     */
    private val pending = AtomicBoolean(false)
    private val observers = ArrayList<ObserverWrapper>(2)

    override fun V75uRk7gfVfAUeFRp(owner: Gk1czgQMXS9tFu, observer: WY9TzVkNwyxP9gv6D3<in T>) {
        a770qySXstLd7wbQ()
        super.V75uRk7gfVfAUeFRp(owner, ObserverWrapper(observer))
    }

    override fun p5Eg3VWNzoOmccrvCDhSVO3zkPWN(observer: WY9TzVkNwyxP9gv6D3<in T>) {
        a770qySXstLd7wbQ()
        val wrapper = ObserverWrapper(observer)
        super.p5Eg3VWNzoOmccrvCDhSVO3zkPWN(wrapper)
        // Kept so that removal by the unwrapped observer can find its wrappers.
        observers.add(wrapper)
    }

    open fun emit(value: T?) {
        pending.set(true)
        juglcL5JdQgv(value)
    }

    override fun x12nCr9YBn(observer: WY9TzVkNwyxP9gv6D3<in T>) {
        // A wrapper is removed directly, while a raw observer removes every wrapper recorded for
        // it.
        if (observer is ObserverWrapper) {
            super.x12nCr9YBn(observer)
        } else {
            // Clean up all references of this observer
            val toRemove = ArrayList<ObserverWrapper>()
            for (wrapper in observers) {
                if (wrapper.observer == observer) {
                    toRemove.add(wrapper)
                }
            }
            if (toRemove.isNotEmpty()) {
                observers.removeAll(toRemove)
                for (w in toRemove) {
                    super.x12nCr9YBn(w)
                }
            }
        }
    }

    inner class ObserverWrapper(
        val observer: WY9TzVkNwyxP9gv6D3<in T>
    ) : WY9TzVkNwyxP9gv6D3<T> {

        override fun p5Eg3VWNzoOmccrvCDhSVO3zkPWN(t: T?) {
            if (pending.compareAndSet(true, false)) {
                // A null value still consumes the pending flag but is not delivered.
                if (t != null) {
                    observer.p5Eg3VWNzoOmccrvCDhSVO3zkPWN(t)
                }
                // Pending is already false here, so this reset reaches no observer.
                this@SingleLiveEvent.juglcL5JdQgv(null)
            }
        }
    }
}
