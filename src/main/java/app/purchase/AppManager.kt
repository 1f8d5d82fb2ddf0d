/*
 * Keeps package-keyed listeners in step with launcher model changes and a database lookup. On
 * construction the manager registers with the launcher model, which then calls onItemsChanged with
 * added, removed and changed items. A matching listener is enabled or disabled only after a
 * coroutine confirms the package through the DAO, off the main thread. The other methods pass
 * layout requests to the widget host or query recent IDs.
 */
package app.purchase

import android.graphics.Rect
import android.os.Bundle
import dralalio.launcher.core.LauncherScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppManager(
    val launcher: LauncherScreen,
    private val widget: LayoutHost
) : PackageChangeListener {

    companion object

    /**
     * This list does not drop duplicates, so adding the same package twice gives two entries, and
     * each is checked and toggled separately.
     */
    private val appListeners: MutableList<AppListener> = mutableListOf()

    init {
        launcher.launcherModel.addListener(this)
    }

    suspend fun checkIfAppExists(packageName: String): Boolean =
        withContext(Dispatchers.Default) { launcher.database.launcherDao().existsByName(packageName) }

    fun refreshWidget() {
        AppsChangedTask(launcher, widget)
    }

    override fun onItemsChanged(
        added: List<AppInfo>,
        removed: List<AppInfo>,
        changed: List<AppInfo>
    ) {
        for (appInfo in added + changed) {
            // Only entries with an item count of zero are considered. For example, an added entry
            // whose key matches a disabled listener's package starts a coroutine that enables the
            // listener if the DAO finds the name.
            if (appInfo.getItemCount() != 0) continue

            for (appListener in appListeners) {
                if (appInfo.getKey() != appListener.packageName) continue
                if (appListener.enabled) continue

                // The enabled flag is read before the launch, but the toggle happens later, so two
                // quick events can each start a check.
                launcher.launch { if (checkIfAppExists(appListener.packageName)) appListener.enable() }
            }
        }

        for (appInfo in removed) {
            if (appInfo.getItemCount() != 0) continue

            for (appListener in appListeners) {
                if (appInfo.getKey() != appListener.packageName) continue
                if (!appListener.enabled) continue

                // The listener is disabled only when the DAO no longer reports the name, so a
                // removal event alone is not enough.
                launcher.launch { if (!checkIfAppExists(appListener.packageName)) appListener.disable() }
            }
        }
    }

    fun updateLayout(componentName: AppTarget, rect: Rect, bundle: Bundle) =
        widget.startMainActivity(componentName, rect, bundle)

    fun getRecentAppIds(): List<Int> {
        // Only apps used within the last three days
        val cutoff = System.currentTimeMillis() - 259200000L

        return launcher.database.launcherDao().getIdsByGroup(cutoff, 5)
    }

    fun addAppInstalledListener(listener: AppListener) {
        appListeners.add(listener)

        // The check runs right away, so a listener for a package that is already stored becomes
        // enabled without waiting for a model event.
        launcher.launch { if (checkIfAppExists(listener.packageName)) listener.enable() }
    }

    fun refreshLayout(componentName: AppTarget, rect: Rect, bundle: Bundle) =
        widget.startAppDetails(componentName, rect, bundle)

    open class AppListener(val packageName: String) {

        var enabled = false
            private set

        open fun enable() {
            enabled = true
        }

        open fun disable() {
            enabled = false
        }
    }
}
