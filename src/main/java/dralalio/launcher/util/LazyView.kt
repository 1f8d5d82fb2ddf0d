/*
 * Finds a view by id, on first access, under whatever root the supplied function returns, and
 * caches it as a Lazy value.
 */
package dralalio.launcher.util

import android.view.View

class LazyView<V : View>(private val source: () -> View, private val viewId: Int) : Lazy<V> {

    private var cachedView: V? = null

    override val value: V
        @Suppress("UNCHECKED_CAST")
        get() {
            var outValue = cachedView
            // A null lookup is not cached, so the next access searches again.
            if (outValue == null) {
                outValue = source.invoke().findViewById(viewId)
                cachedView = outValue
            }

            return outValue as V
        }

    override fun isInitialized(): Boolean = cachedView != null
}
