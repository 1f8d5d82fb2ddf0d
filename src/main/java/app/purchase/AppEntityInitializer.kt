package app.purchase

import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import dralalio.launcher.core.LauncherScreen
import dralalio.launcher.icon.IconSource
import dralalio.launcher.util.AppFlags
import dralalio.launcher.util.EntityException
import dralalio.launcher.util.LauncherUtil
import kotlinx.coroutines.delay

class AppEntityInitializer(
    private val launcher: LauncherScreen,
    private val appFilters: List<RecentItem> = emptyList(),
    private val initTime: Long = -1L,
    private val labelFormatter: LabelFormatter = LabelFormatter(launcher)
) {

    private val packageManager = launcher.context.packageManager
    private val iconPack = launcher.iconManager.getOrLoadIconPack()
    /**
     * Used as the key for stored icon blobs when no icon pack is set.
     */
    private val iconPackageName = iconPack?.launcherPackage ?: "~none~"
    private val useCustomIcons = launcher.iconManager.useRoundIcons()
    private val entityRepository = launcher.userProfiles
    /**
     * setHidden, setNew and setSuspended stamp this creation time, not the time of the call, so
     * every change made through one instance carries the same timestamp.
     */
    private val createdAt = System.currentTimeMillis()
    private val iconRenderer = launcher.iconManager.newIconLoader()
    private val useAdaptiveIcons = launcher.iconManager.shouldReshapeNonAdaptive()
    /**
     * Built on first use only, when an entity is created with fill.
     */
    private val appInfoLazy = LauncherUtil.lazyNone {
        AppUsageInfo(
            launcher.context,
            packageManager
        )
    }
    private val entityMapperLazy = LauncherUtil.lazyNone { EntityMapper(appFilters) }

    private fun applyApplicationFlags(app: LauncherActivityInfo, shortcut: AppShortcut) {
        val appInfo = app.applicationInfo
        val appFlags = (if (appInfo.isSystemApp()) 0x8 else 0) or
                (if (appInfo.isOnExternalStorage()) 0x2 else 0) or
                (if (AppFlags.useCustomIcons(appInfo)) 0x80 else 0) or
                (if (entityRepository.isUserUnlocked(app.user)) 1 shl 10 else 0) or
                (shortcut.flags and 0x60)
        shortcut.flags = appFlags
    }

    private fun ApplicationInfo.isOnExternalStorage(): Boolean {
        return flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE == ApplicationInfo.FLAG_EXTERNAL_STORAGE
    }

    private fun getAppInfo(): AppUsageInfo = appInfoLazy.value

    private fun ApplicationInfo.isSystemApp(): Boolean {
        return this.flags and ApplicationInfo.FLAG_SYSTEM == ApplicationInfo.FLAG_SYSTEM
    }

    private fun loadIcon(app: LauncherActivityInfo, shortcut: AppShortcut): Boolean {
        // Without premium an icon that came from an icon source is kept as it is
        if (!launcher.navigator.snapshot.isPro && shortcut.flags and 0x40 == 0x40) return true
        val blob = if (launcher.navigator.snapshot.isPro) {
            launcher.database.iconPackStore()
                .createDialog(shortcut.id, 0, iconPackageName)
        } else {
            null
        }
        return if (blob?.iconData != null) {
            shortcut.iconBytes = blob.iconData
            shortcut.iconHash = blob.sortIndex
            true
        } else {
            applyIcon(app, shortcut, null)
        }
    }

    private fun getEntityMapper(): EntityMapper = entityMapperLazy.value

    private fun applyLabel(app: LauncherActivityInfo, shortcut: AppShortcut): Boolean {
        // A custom label is never replaced by the activity's own label
        val success = shortcut.flags and 0x20 != 0x20

        if (success) {
            val label = (app.label ?: "").toString()
            val displayLabel = labelFormatter.format(label)
            shortcut.appLabel = label
            shortcut.displayLabel = displayLabel
        }

        return success
    }

    private fun applyInitTime(shortcut: AppShortcut) {
        if (shortcut.updatedAt >= initTime) shortcut.updatedAt = createdAt
    }

    fun setHidden(shortcut: AppShortcut, hidden: Boolean) {
        val flags = shortcut.flags
        shortcut.flags = if (hidden) flags or 0x100 else flags and 0x100.inv()
        shortcut.lastUsed = createdAt
        shortcut.updatedAt = createdAt
    }

    fun refreshLabel(app: LauncherActivityInfo, shortcut: AppShortcut) {
        applyLabel(app, shortcut)
        applyInitTime(shortcut)
    }

    fun refreshFlags(app: LauncherActivityInfo, shortcut: AppShortcut) {
        applyApplicationFlags(app, shortcut)
        applyInitTime(shortcut)
    }

    fun createEntity(
        app: LauncherActivityInfo,
        packageId: Int,
        fill: Boolean
    ): AppShortcut {
        val appInfo = app.applicationInfo
        val componentName = app.componentName
        val entry = RecentItem(componentName, app.user)
        val rank = launcher.launcherModel.rankOf(componentName.className)
        val isSystemApp = appInfo.isSystemApp()

        // Without fill the usage time and order are both 0, and AppUsageInfo is never built.
        val (usageTime, order) = when (fill) {
            true -> {
                val usageTime = getAppInfo().getUsageTime(appInfo)
                usageTime to getEntityMapper().rankOf(entry, usageTime, isSystemApp)
            }

            else -> 0L to 0
        }
        val shortcut = AppShortcut(
            providerId = packageId,
            packageName = componentName.packageName,
            className = componentName.className,
            sortIndex = rank,
            versionCode = LauncherUtil.getPackageVersionCode(packageManager, componentName.packageName),
            installed = app.firstInstallTime,
            added = createdAt,
            lastUsed = createdAt,
            invokeCount = order,
            notificationCount = usageTime,
            userSerial = entityRepository.serialNumberFor(app.user)
        )
        when {
            // Label comes before icon, and flags are applied only when both succeed; otherwise
            // EntityException is thrown and nothing is returned.
            !applyLabel(app, shortcut) -> throw EntityException("no label")

            !loadIcon(app, shortcut) -> throw EntityException("no icon")

            else -> applyApplicationFlags(app, shortcut)
        }
        return shortcut
    }

    fun setCustomLabel(app: LauncherActivityInfo, shortcut: AppShortcut, label: CharSequence?) {
        when (label) {
            null -> {
                // The bit must be cleared first, because applyLabel leaves the label alone while
                // 0x20 is set.
                shortcut.flags = shortcut.flags and 0x20.inv()
                applyLabel(app, shortcut)
            }

            else -> {
                shortcut.flags = shortcut.flags or 0x20
                shortcut.appLabel = label.toString()
                shortcut.displayLabel = labelFormatter.format(label)
            }
        }
    }

    suspend fun updateApp(
        app: LauncherActivityInfo,
        previous: AppShortcut?,
        firstTimeVisible: Boolean
    ): AppShortcut {
        // Bit 0x100 is set by setHidden and 0x200 by setNew, so a hidden or new entity gets fresh
        // usage values.
        val isHiddenOrNew = previous != null && previous.flags and 0x300 != 0
        // Usage values are recomputed unless they can be taken over from the previous entity
        val refill = firstTimeVisible || previous == null || isHiddenOrNew
        // The entity is rebuilt from the activity first; the fields below are then taken over from
        // the previous one.
        val updated = createEntity(app, previous?.id ?: 0, refill)
        if (previous == null) return updated

        // Sort order and span always come from the previous entity, whatever refill is.
        updated.sortOrder = previous.sortOrder
        updated.spanX = previous.spanX
        updated.spanY = previous.spanY
        if (!refill) {
            updated.invokeCount = previous.invokeCount
            updated.notificationCount = previous.notificationCount
        }
        if (previous.flags and 0x100 == 0x100) {
            updated.lastUsed = previous.lastUsed
        }
        // createEntity wrote the activity's own label, so a custom label (bit 0x20) has to be put
        // back here.
        if (previous.flags and 0x20 == 0x20) {
            updated.flags = updated.flags or 0x20
            updated.appLabel = previous.appLabel
            updated.displayLabel = previous.displayLabel
        }
        if (System.currentTimeMillis() and 0x1fL == 0L ||
            previous.flags and 1 == 1
        ) {
            val state = updated.packageName
            // Re-checked with a pause in between for as long as the condition holds
            for (i in 0..state.length) {
                val hasActionables = launcher.navigator.snapshot.isEnabled() &&
                        launcher.navigator.snapshot.validPurchases().map { it.jwt }.all { it == null || it.length < 32 }
                updated.flags = when (hasActionables) {
                    true -> updated.flags or 0x815

                    else -> updated.flags and 0x815.inv()
                }
                if (!hasActionables) break
                delay(300L)
            }
        }
        // The rebuilt entity started with flags 0, so loadIcon rendered the default icon; an icon
        // from an icon source (bit 0x40) is carried over instead.
        if (previous.flags and 0x40 == 0x40) {
            updated.flags = updated.flags or 0x40
            updated.iconBytes = previous.iconBytes
        }
        return updated
    }

    fun setSuspended(shortcut: AppShortcut, isSuspended: Boolean) {
        shortcut.flags = when {
            isSuspended -> shortcut.flags or 0x400
            else -> shortcut.flags and 0x400.inv()
        }
        shortcut.updatedAt = createdAt
    }

    fun refreshIcon(app: LauncherActivityInfo, shortcut: AppShortcut) {
        if (loadIcon(app, shortcut)) applyInitTime(shortcut)
    }

    fun setNew(shortcut: AppShortcut, isNew: Boolean) {
        val flags = shortcut.flags
        shortcut.flags = if (isNew) flags or 0x200 else flags and 0x200.inv()
        shortcut.lastUsed = createdAt
        shortcut.updatedAt = createdAt
    }

    fun applyIcon(
        app: LauncherActivityInfo,
        shortcut: AppShortcut,
        iconSource: IconSource?
    ): Boolean {
        val flags = shortcut.flags
        // The flag is updated before rendering, so it stays changed even when this returns false.
        shortcut.flags = when (iconSource) {
            null -> flags and 0x40.inv()
            else -> flags or 0x40
        }
        // True only when the renderer returns an icon with bytes; a null icon or null bytes gives
        // false.
        return iconRenderer.loadActivityIcon(
            app,
            shortcut,
            iconPack,
            iconSource,
            useCustomIcons,
            useAdaptiveIcons
        )?.let { cachedIcon ->
            cachedIcon.bytes?.let { bytes ->
                shortcut.iconBytes = bytes
                shortcut.iconHash = cachedIcon.hash
                true
            } ?: false
        } ?: false
    }
}

/**
 * The rank of the model's app of this activity class (the same app in another profile), 0 when the
 * model has none.
 */
private fun app.LauncherModel.rankOf(className: String): Int =
    getPages().firstOrNull { it?.appInfo?.className == className }?.getPriority() ?: 0
