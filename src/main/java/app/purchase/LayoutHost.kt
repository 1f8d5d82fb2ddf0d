/*
 * Wraps the platform LauncherApps service for the launcher. It lists launchable and
 * shortcut-configuration activities across user profiles, and it queries, pins and starts app
 * shortcuts. It also opens an app's details or main activity. As a LauncherApps callback, it turns
 * each package event into TimestampedName entries tagged with the user's serial number and passes
 * them to handleAction, which picks a task by Action. Shortcut changes are gathered in
 * pendingChanges and handed to listener in one batch about a second after the first one arrives.
 * Construction registers with both the launcher screen and LauncherApps, and onFinished removes
 * the LauncherApps registration.
 */
package app.purchase

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.os.UserHandle
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.Callback
import dralalio.launcher.core.LauncherScreen
import dralalio.launcher.icon.IconRenderer
import dralalio.launcher.shortcut.AppEntry
import dralalio.launcher.shortcut.PlatformShortcut
import dralalio.launcher.shortcut.ShortcutData
import dralalio.launcher.util.PackageEntryList
import dralalio.launcher.util.SdkVersionFlags
import java.util.Arrays
import java.util.Collections

class LayoutHost(private val launcherContext: LauncherScreen) : LauncherApps.Callback(), Callback
{
    // Receives the batched shortcut changes that onShortcutsChanged collects; nothing is delivered
    // while listener is null.
    interface ShortcutListener
    {
        // The list passed here is the batch object itself; right after this call the host drops
        // its own reference, so the receiver is the only holder.
        fun onShortcutsReady(changes: PackageEntryList<TimestampedName>)
    }

    // dynamic | pinned | manifest shortcuts
    private val queryFlags = 11
    private val context: Context
    private val launcherApps: LauncherApps
    // Null while no batch is waiting; the first shortcut change creates it and the delayed
    // runnable clears it.
    private var pendingChanges: PackageEntryList<TimestampedName>? = null
    // One-shot flag: the next onPackagesAvailable consumes it and runs AppsChangedTask instead of
    // per-package ADD entries.
    private var ignoreNextAvailable = false
    var listener: ShortcutListener? = null

    // handleAction maps ADD to InsertToDbTask and the three REMOVE variants to disable, hide and
    // remove tasks; the package callbacks here use only ADD and REMOVE_HIDE.
    enum class Action
    {
        ADD,
        REMOVE_DISABLE,
        REMOVE_HIDE,
        REMOVE_DELETE
    }

    // Both fields are assigned before either registration, so callbacks arriving right away find
    // context and launcherApps set; addCallback lets the screen later call onFinished.
    init
    {
        context = launcherContext.context
        launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
        launcherContext.addCallback(this)
        launcherApps.registerCallback(this)
    }

    fun getActivityList(packageName: String?, user: UserHandle?): List<LauncherActivityInfo>
    {
        // A null user yields an empty list without calling the platform.
        if (user == null)
        {
            return CollectionUtils.emptyList()
        }
        return launcherApps.getActivityList(packageName, user)
    }

    // With one profile the platform list is returned as is; with more, results are concatenated in
    // profile order. A null packageName asks for every package.
    fun getActivityListForAllUsers(packageName: String? = null): List<LauncherActivityInfo>
    {
        val users = launcherContext.userProfiles.getProfiles()
        return if (users.size == 1)
        {
            getActivityList(packageName, users.first())
        }
        else
        {
            val entries = ArrayList<LauncherActivityInfo>()
            users.forEach { user ->
                CollectionUtils.addAll(entries, getActivityList(packageName, user))
            }
            entries
        }
    }

    fun setIgnoreNextAvailable(ignore: Boolean)
    {
        ignoreNextAvailable = ignore
    }

    // Only the target package's activities for that user are scanned, and the full ComponentName
    // must match; null if none does.
    fun findActivity(info: AppTarget): LauncherActivityInfo?
    {
        val target = info.component
        getActivityList(target.getPackageName(), info.user).forEach {
            if (it.componentName == target)
            {
                return it
            }
        }
        return null
    }

    // On API 26+ the list comes from LauncherApps: with no key it covers every profile; with a
    // key, only the key's user (none if null) and the key's package. In profiles other than the
    // current user, only apps targeting SDK 26+ are kept. For example, an app targeting 25 is
    // listed for the current user but skipped in a second profile. Before API 26, only the current
    // user is served, through a PackageManager query for ACTION_CREATE_SHORTCUT.
    fun loadAppInfos(notificationKey: NotificationKey?, iconRenderer: IconRenderer): List<AppInfo>
    {
        val pm = context.getPackageManager()
        if (SdkVersionFlags.isAtLeastApi26)
        {
            val currentUser = launcherContext.userProfiles.getCurrentUser()
            val infos = ArrayList<AppInfo>()
            val packageName = notificationKey?.packageName
            (if (notificationKey == null) launcherContext.userProfiles.getProfiles() else notificationKey.user?.let { Collections.singletonList(it) } ?: CollectionUtils.emptyList()).forEach { user ->
                val allowAll = currentUser == user
                // The index is the position in the unfiltered platform list, so kept entries can
                // have gaps in their indexes.
                launcherApps.getShortcutConfigActivityList(packageName, user).forEachIndexed { index, launcherActivityInfo ->
                    if (allowAll || launcherActivityInfo.applicationInfo.targetSdkVersion >= 26)
                    {
                        infos.add(AppEntry.LauncherEntry(launcherContext, launcherActivityInfo, index, iconRenderer))
                    }
                }
            }
            return infos
        }
        else if (notificationKey != null && notificationKey.user != launcherContext.userProfiles.getCurrentUser())
        {
            // The PackageManager query below sees only the current user, so a key for another
            // profile returns nothing.
            return CollectionUtils.emptyList()
        }
        else
        {
            val infos = ArrayList<AppInfo>()
            val activities = pm.queryIntentActivities(Intent(Intent.ACTION_CREATE_SHORTCUT), 0)
            activities.forEachIndexed { index, resolveInfo ->
                if (notificationKey == null || notificationKey.packageName == resolveInfo.activityInfo.packageName)
                {
                    infos.add(AppEntry.ActivityEntry(launcherContext, resolveInfo.activityInfo, pm, index, iconRenderer))
                }
            }
            return infos
        }
    }

    // Returns null when the platform refuses with a SecurityException.
    fun getShortcutConfigIntent(info: LauncherActivityInfo): IntentSender?
    {
        var intent: IntentSender? = null
        try
        {
            intent = launcherApps.getShortcutConfigActivityIntent(info)
        }
        catch (ignored: SecurityException)
        {
        }
        return intent
    }

    // Any exception yields null, so callers must cope with a missing icon.
    fun getShortcutIcon(info: ShortcutInfo, density: Int): Drawable?
    {
        var drawable: Drawable? = null
        try
        {
            drawable = launcherApps.getShortcutIconDrawable(info, density)
        }
        catch (ignored: Exception)
        {
        }
        return drawable
    }

    fun getShortcutsForUser(user: UserHandle): List<ShortcutData>
    {
        return queryShortcuts(queryFlags, null, user)
    }

    fun getShortcutsForPackage(packageName: String, user: UserHandle?): List<ShortcutData>
    {
        return queryShortcuts(queryFlags, packageName, user)
    }

    // FLAG_GET_KEY_FIELDS_ONLY makes the returned ShortcutInfo objects carry only their key
    // fields; results from every profile are concatenated.
    fun getPinnedShortcuts(): List<ShortcutData>
    {
        val users = launcherContext.userProfiles.getProfiles()
        return if (users.size == 1)
        {
            queryShortcuts(queryFlags or LauncherApps.ShortcutQuery.FLAG_GET_KEY_FIELDS_ONLY, null, users.first())
        }
        else
        {
            val entries = ArrayList<ShortcutData>()
            users.forEach { user ->
                CollectionUtils.addAll(entries, queryShortcuts(queryFlags or LauncherApps.ShortcutQuery.FLAG_GET_KEY_FIELDS_ONLY, null, user))
            }
            entries
        }
    }

    fun getPinnedShortcutsForPackage(packageName: String, user: UserHandle?): List<ShortcutData>
    {
        // Uses FLAG_MATCH_PINNED alone with full fields, and pinShortcut relies on it to read the
        // current pinned set.
        return queryShortcuts(LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED, packageName, user)
    }


    // Each branch only constructs a task from the list and keeps no reference to it;
    // InsertToDbTask also receives this host.
    fun handleAction(list: List<TimestampedName>, action: Action)
    {
        when (action)
        {
            Action.ADD -> InsertToDbTask(launcherContext, this, list)
            Action.REMOVE_DISABLE -> DisableItemsTask(launcherContext, list)
            Action.REMOVE_HIDE -> HideItemsTask(launcherContext, list)
            Action.REMOVE_DELETE -> RemoveItemsTask(launcherContext, list)
        }
    }

    // Every entry shares the user's serial number. For example, ["a", "b"] for serial 10 becomes
    // (a, 10) and (b, 10), sent in one handleAction call.
    private fun enqueuePackages(packageNames: Array<out String>, user: UserHandle, action: Action)
    {
        val serialNumber = launcherContext.userProfiles.serialNumberFor(user)
        val list = PackageEntryList<TimestampedName>(packageNames.size)
        packageNames.forEach {
            list.add(TimestampedName(it, serialNumber))
        }
        handleAction(list, action)
    }

    // Package, activity and ids are applied only when packageName is non-null. A SecurityException
    // or IllegalStateException from the platform gives an empty list, and each ShortcutInfo is
    // wrapped in a PlatformShortcut bound to this host.
    private fun queryShortcuts(flags: Int, packageName: String?, user: UserHandle?, activity: ComponentName? = null, ids: List<String?>? = null): List<ShortcutData>
    {
        val query = LauncherApps.ShortcutQuery()
        query.setQueryFlags(flags)
        if (packageName != null)
        {
            query.setPackage(packageName)
            query.setActivity(activity)
            query.setShortcutIds(ids)
        }
        var shortcuts: List<ShortcutInfo>? = null
        try
        {
            shortcuts = launcherApps.getShortcuts(query, user)
        }
        catch (ignored: SecurityException)
        {
        }
        catch (ignored: IllegalStateException)
        {
        }
        if (shortcuts == null)
        {
            return CollectionUtils.emptyList()
        }
        val list = ArrayList<ShortcutData>(CollectionUtils.sizeOrDefault(shortcuts, 10))
        shortcuts.forEach {
            list.add(PlatformShortcut(launcherContext, this, it))
        }
        return list
    }

    // Same per-profile concatenation as getPinnedShortcuts, but with full fields.
    fun getAllShortcuts(): List<ShortcutData>
    {
        val users = launcherContext.userProfiles.getProfiles()
        return if (users.size == 1)
        {
            queryShortcuts(queryFlags, null, users.first())
        }
        else
        {
            val entries = ArrayList<ShortcutData>()
            users.forEach { user ->
                CollectionUtils.addAll(entries, queryShortcuts(queryFlags, null, user))
            }
            entries
        }
    }

    // The platform call sets the package's whole pinned set, so the list is rebuilt from the label
    // of every currently pinned entry, with name appended or removed before submitting. remove
    // drops only the first match, and a null user returns without a change.
    fun pinShortcut(key: NotificationKey, name: String, active: Boolean)
    {
        val packageName = key.packageName
        val user = key.user ?: return
        val current = getPinnedShortcutsForPackage(packageName, user)
        val list = ArrayList<String>()
        current.forEach {
            list.add(it.label)
        }
        if (active)
        {
            list.add(name)
        }
        else
        {
            list.remove(name)
        }
        // Failures here are swallowed; the caller gets no signal that pinning did not happen.
        try
        {
            launcherApps.pinShortcuts(packageName, list, user)
        }
        catch (ignored: SecurityException)
        {
        }
        catch (ignored: IllegalStateException)
        {
        }
    }

    // Returns true only when the platform call throws nothing; each of the three caught failures
    // shows the same error and returns false.
    fun startShortcut(packageName: String, shortcutId: String, sourceBounds: Rect?, startActivityOptions: Bundle?, user: UserHandle): Boolean
    {
        try
        {
            launcherApps.startShortcut(packageName, shortcutId, sourceBounds, startActivityOptions, user)
        }
        catch (ignored: SecurityException)
        {
            ErrorHandler2.instance.showShortcutError(context)
            return false
        }
        catch (ignored: IllegalStateException)
        {
            ErrorHandler2.instance.showShortcutError(context)
            return false
        }
        catch (ignored: ActivityNotFoundException)
        {
            ErrorHandler2.instance.showShortcutError(context)
            return false
        }
        return true
    }

    // A missing details activity gets its own message; any other exception shows a generic toast,
    // so nothing propagates.
    fun startAppDetails(info: AppTarget, sourceBounds: Rect?, startActivityOptions: Bundle?)
    {
        try
        {
            launcherApps.startAppDetailsActivity(info.component, info.user, sourceBounds, startActivityOptions)
        }
        catch (ignored: ActivityNotFoundException)
        {
            ErrorHandler2.instance.showAppNotAvailable(context)
        }
        catch (ignored: Exception)
        {
            Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_SHORT).show()
        }
    }

    // No exceptions are caught here; they reach the caller.
    fun startMainActivity(info: AppTarget, sourceBounds: Rect?, startActivityOptions: Bundle?)
    {
        launcherApps.startMainActivity(info.component, info.user, sourceBounds, startActivityOptions)
    }

    // A null user returns null without querying; otherwise the first result or null.
    fun getShortcut(packageName: String?, user: UserHandle?, id: String?): ShortcutData?
    {
        return if (user != null)
        {
            CollectionUtils.firstOrNull(queryShortcuts(queryFlags, packageName, user, ids = Collections.singletonList(id)))
        }
        else
        {
            null
        }
    }

    fun hasShortcutHostPermission(): Boolean
    {
        // Below API 25 this returns true without asking; on 25+ a failed call is reported and
        // counts as false.
        return if (SdkVersionFlags.isAtLeastApi25)
        {
            try
            {
                launcherApps.hasShortcutHostPermission()
            }
            catch (ignored: SecurityException)
            {
                ErrorHandler2.reportError(ignored, "Failed to make shortcut manager call")
                false
            }
            catch (ignored: IllegalStateException)
            {
                ErrorHandler2.reportError(ignored, "Failed to make shortcut manager call")
                false
            }
        }
        else
        {
            true
        }
    }

    // Undoes the registration from init; any failure is logged rather than thrown.
    override fun onFinished()
    {
        try
        {
            launcherApps.unregisterCallback(this)
        }
        catch (e: Exception)
        {
            ErrorHandler2.logException(e)
        }
    }

    // Added and changed packages both become a single ADD entry, while a removed package becomes
    // REMOVE_HIDE.
    override fun onPackageAdded(packageName: String, user: UserHandle)
    {
        val isDefault = user == Process.myUserHandle()
        val message = "onPackageAdded: $packageName user: $user isDefaultUser: $isDefault"
        dispatchChange(TimestampedName(packageName, launcherContext.userProfiles.serialNumberFor(user)), Action.ADD)
    }

    override fun onPackageRemoved(packageName: String, user: UserHandle)
    {
        val message = "onPackageRemoved: $packageName"
        dispatchChange(TimestampedName(packageName, launcherContext.userProfiles.serialNumberFor(user)), Action.REMOVE_HIDE)
    }

    override fun onPackageChanged(packageName: String, user: UserHandle)
    {
        val message = "onPackageChanged: $packageName"
        dispatchChange(TimestampedName(packageName, launcherContext.userProfiles.serialNumberFor(user)), Action.ADD)
    }

    // When the flag is set, it is cleared first, so only this one callback is redirected to
    // AppsChangedTask.
    override fun onPackagesAvailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean)
    {
        val message = "onPackagesAvailable: " + Arrays.toString(packageNames)
        if (ignoreNextAvailable)
        {
            ignoreNextAvailable = false
            AppsChangedTask(launcherContext, this@LayoutHost)
        }
        else
        {
            enqueuePackages(packageNames, user, Action.ADD)
        }
    }

    // Only builds a message; no task is dispatched for unavailable packages.
    override fun onPackagesUnavailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean)
    {
        val message = "onPackagesUnavailable: " + Arrays.toString(packageNames)
    }

    // Unsuspended packages are re-added through ADD.
    override fun onPackagesUnsuspended(packageNames: Array<out String>, user: UserHandle)
    {
        super.onPackagesUnsuspended(packageNames, user)
        val message = "onPackagesUnsuspended " + Arrays.toString(packageNames)
        enqueuePackages(packageNames, user, Action.ADD)
    }

    // Suspended packages are also sent as ADD, the same as unsuspension.
    override fun onPackagesSuspended(packageNames: Array<out String>, user: UserHandle)
    {
        super.onPackagesSuspended(packageNames, user)
        val message = "onPackagesSuspended: " + Arrays.toString(packageNames)
        enqueuePackages(packageNames, user, Action.ADD)
    }

    // Below API 25 nothing is collected. A timer is posted only when add reports true and the list
    // then holds one entry, that is, the first entry of a new batch. For example, changes for A at
    // 0 ms and B at 300 ms arrive together near 1000 ms, while a change at 1200 ms starts a new
    // batch.
    override fun onShortcutsChanged(packageName: String, shortcuts: MutableList<ShortcutInfo>, user: UserHandle)
    {
        super.onShortcutsChanged(packageName, shortcuts, user)
        if (SdkVersionFlags.isAtLeastApi25)
        {
            val list = pendingChanges ?: PackageEntryList()
            pendingChanges = list
            // collect changes and deliver them in one batch after a short delay
            if (list.add(TimestampedName(packageName, launcherContext.userProfiles.serialNumberFor(user))) && list.size == 1)
            {
                // Handler() binds to the calling thread's Looper. The runnable clears
                // pendingChanges even when no listener is set, so the batch is then dropped.
                Handler().postDelayed({
                    pendingChanges?.run {
                        listener?.onShortcutsReady(this)
                    }
                    pendingChanges = null
                }, 1000)
            }
        }
    }

    // Wraps one entry in an immutable single-element list for handleAction.
    private fun dispatchChange(packageNameTime: TimestampedName, action: Action)
    {
        handleAction(Collections.singletonList(packageNameTime), action)
    }

    // The lists above under the names the app tasks use.

    fun queryActivities(packageName: String?): List<LauncherActivityInfo> = getActivityListForAllUsers(packageName)

    // Same result as getActivityListForAllUsers with no package filter: every launchable activity
    // in every profile.
    fun getInstalledApps(): List<LauncherActivityInfo> = getActivityListForAllUsers()

    fun getAllShortcutEntries(): List<ShortcutData> = getAllShortcuts()

    /**
     * Whether this app is the home app the system starts now (not a chooser or another launcher).
     */
    fun isDefaultLauncher(): Boolean
    {
        // With no default home set, resolution yields a chooser from another package, so this
        // returns false; a null resolution also compares unequal.
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val resolved = context.packageManager.resolveActivity(home, 0)
        return resolved?.activityInfo?.packageName == context.packageName
    }
}
