/*
 * Keeps at most one AppInfo as the current item of an ItemListAction and mirrors it to the
 * launcher database. The add, replace, remove and delete entry points all funnel into replace,
 * which updates current, notifies the registered listeners and then launches a coroutine that
 * writes the new state on the IO dispatcher.
 */
package app.purchase

import dralalio.launcher.core.LauncherContext
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SingletonFeed(cache: FeedManager, launcherContext: LauncherContext, spanCount: Int, titleRes: Int)
    : ItemListAction(
    cache, launcherContext, spanCount, titleRes
) {
    private val listeners = ArrayList<Listener>()

    public var current: AppInfo? = null

    public interface Listener {
        fun onReplaced(position: Int, previous: AppInfo?, current: AppInfo?)
    }

    override fun replaceItems(items: List<AppInfo>) {
        // check throws IllegalStateException unless exactly one item is given.
        check(items.size == 1)
        replace(items.single())
    }

    fun addListener(listener: Listener) {
        listeners += listener
    }

    override fun isEnabled(): Boolean {
        return current != null
    }

    fun removeListener(listener: Listener) {
        listeners -= listener
    }

    override fun addItems(items: List<AppInfo>) {
        check(items.size == 1)
        // Adding only fills an empty slot, so an existing current item is kept.
        if (current == null) {
            replace(items.single())
        }
    }

    private suspend fun saveFeed(appInfo: AppInfo?) {
        withContext(Dispatchers.IO) {
            try {
                // listOfNotNull turns a cleared slot into an empty list, so the stored list ends
                // up empty.
                getLauncherState().database.changeNotifier().updateItems(getSpanCount(), getTitleRes(), listOfNotNull(appInfo))
            } catch (e: Exception) {
                ErrorLogger.reportError(e)
            }
        }
    }

    override fun removeItems(items: List<AppInfo>) {
        val current = current
        if (current != null && items.contains(current)) {
            replace(null)
        }
    }

    fun replace(appInfo: AppInfo?) {
        val previous = current
        // Equality match returns early: no persist, no listener call and no save.
        if (current == appInfo) {
            return
        }
        appInfo?.persist()
        current = appInfo
        for (listener in listeners) {
            // The span count is passed as the position argument, not a list index.
            listener.onReplaced(
                getSpanCount(), previous, appInfo
            )
        }
        // Save the value as it is now, not when the coroutine runs
        val toSave = current
        getLauncherState().launch {
            saveFeed(toSave)
        }
    }

    fun onItemsDeleted(items: List<AppInfo>) {
        val current = current
        if (current != null && items.contains(current)) {
            replace(null)
        }
    }
}
