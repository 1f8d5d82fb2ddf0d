/*
 * Wraps each observer so that a value set through emit reaches at most one observer and is then
 * cleared. emit raises a shared pending flag before setting the value. The first wrapper that sees
 * the flag lowers it, forwards a non-null value and resets the stored value to null.
 */
package dralalio.launcher.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A lifecycle-aware observable that only calls its observers after an explicit call to [emit].
 *
 * Note that only one observer is going to be notified of each value.
 */
open class SingleLiveEvent<T> : MutableLiveData<T>() {

    private val pending = AtomicBoolean(false)
    /**
     * Tracks the wrappers so that removeObserver can find them from the caller's original
     * observer.
     */
    private val observers = ArrayList<ObserverWrapper>(2)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        hasActiveObservers()
        val wrapper = ObserverWrapper(observer)
        super.observe(owner, wrapper)
        observers.add(wrapper)
    }

    override fun observeForever(observer: Observer<in T>) {
        hasActiveObservers()
        val wrapper = ObserverWrapper(observer)
        super.observeForever(wrapper)
        observers.add(wrapper)
    }

    open fun emit(value: T?) {
        // The flag must be set before setValue, because setValue dispatches to active observers
        // and the wrappers check the flag during that dispatch.
        pending.set(true)
        setValue(value)
    }

    override fun removeObserver(observer: Observer<in T>) {
        if (observer is ObserverWrapper) {
            observers.removeAll { it === observer }
            super.removeObserver(observer)
        } else {
            // Clean up all references of this observer
            val toRemove = ArrayList<ObserverWrapper>()
            for (wrapper in observers) {
                // Matches by equality, so if the same observer was registered more than once,
                // every wrapper for it is removed.
                if (wrapper.observer == observer) {
                    toRemove.add(wrapper)
                }
            }
            if (toRemove.isNotEmpty()) {
                observers.removeAll(toRemove)
                for (w in toRemove) {
                    super.removeObserver(w)
                }
            }
        }
    }

    inner class ObserverWrapper(
        val observer: Observer<in T>
    ) : Observer<T> {

        override fun onChanged(t: T?) {
            if (pending.compareAndSet(true, false)) {
                if (t != null) {
                    observer.onChanged(t)
                }
                // This nested setValue dispatches again, but the flag is already false, so every
                // wrapper ignores it.
                this@SingleLiveEvent.setValue(null)
            }
        }
    }
}
