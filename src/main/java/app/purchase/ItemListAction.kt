/*
 * Base for a titled, spanned list of AppInfo whose subclasses handle only batches of apps. The
 * single-item methods wrap the app in a one-element list and delegate to the batch methods. The
 * host and launcher state are reachable only from subclasses.
 */
package app.purchase

import dralalio.launcher.core.LauncherContext
import java.util.Collections

abstract class ItemListAction(private val host: FeedManager,
                              private val launcherState: LauncherContext,
                              private val spanCount: Int,
                              private val titleRes: Int) {
    abstract fun isEnabled(): Boolean

    abstract fun addItems(items: List<AppInfo>)

    abstract fun removeItems(items: List<AppInfo>)

    abstract fun replaceItems(items: List<AppInfo>)

    fun addItem(item: AppInfo) {
        // singletonList is immutable, so addItems, removeItems and replaceItems must not modify
        // the list they receive.
        addItems(Collections.singletonList(item))
    }

    fun removeItem(item: AppInfo) {
        removeItems(Collections.singletonList(item))
    }

    fun replaceItem(item: AppInfo) {
        replaceItems(Collections.singletonList(item))
    }

    protected fun getHost(): FeedManager {
        return host
    }

    protected fun getLauncherState(): LauncherContext {
        return launcherState
    }

    fun getSpanCount(): Int {
        return spanCount
    }

    fun getTitleRes(): Int {
        return titleRes
    }
}
