/*
 * Presents a bridge-library shortcut as a launcher app entry, whose notification key falls back to
 * a fixed package when the shortcut has none. The constructor looks up a matching installed app in
 * the launcher database, then binds the shortcut's plain label. Opening hands the shortcut back to
 * root.sesame. The icon is a suggestion drawable, a stored app icon for quick searches, or a
 * badged icon built from the shortcut's URI.
 */
package dralalio.launcher.sesame

import android.content.ComponentName
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View

import app.purchase.AppInfo
import app.purchase.CollectionUtils
import app.purchase.ItemInfoId
import app.purchase.NotificationKey
import app.purchase.StatefulItem
import app.purchase.SuggestionDrawable

import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.icon.AdaptiveIconManager
import dralalio.launcher.icon.IconRenderer
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.LauncherUtil

import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

class SesameShortcutItem(
    launcherContext: LauncherContext,
    val shortcut: SesameShortcut,
    itemId: Int,
    private val iconProcessor: IconRenderer
) : AppInfo(
    launcherContext,
    NotificationKey(
        shortcut.packageName ?: "ninja.sesame.app.edge",
        launcherContext.userProfiles.getCurrentUser()
    ),
    ItemInfoId(itemId, 3)
) {
    companion object

    /**
     * Set to the package name of the first stored app that matches the shortcut's package and the
     * current user id. It is null for suggestion and appComponent types, or when no row matches.
     */
    val appLabel: String?

    init {
        // suggestions and app components carry no label of an installed app
        appLabel = if (shortcut.type != "suggestion") {
            if (shortcut.type != "appComponent") {
                CollectionUtils.firstOrNull(
                    launcherContext.database.launcherDao()
                        .getAppsByKey(shortcut.packageName, launcherContext.userProfiles.getCurrentUserId())
                )?.packageName
            } else null
        } else null
        // Checked after the app lookup, so the constructor must run off the main thread (search builds its list there).
        LauncherUtil.assertBackgroundThread()
        initItem(itemId)
    }

    fun initItem(itemId: Int) {
        bind(
            itemId,
            shortcut.plainLabel,
            "#",
            null,
            0,
            ScrollSection.noSection,
            0, 0
        )
    }

    override fun open(root: LauncherRoot, view: View?, item: StatefulItem?, bundle: Bundle?) {
        // The shortcut runs through root.sesame rather than by starting an intent here.
        root.sesame.runShortcutAction(shortcut)
    }

    /**
     * Rebuilt on every read. It keeps only sms, email and call actions in their original order,
     * and it is empty when the shortcut has none of them.
     */
    val filteredActions: List<ShortcutAction>
        get() {
            val actions = shortcut.actions

            val filtered: MutableList<ShortcutAction> = ArrayList()
            for (action in actions) {
                if (action.category == "sms"
                    || action.category == "email"
                    || action.category == "call") {
                    filtered.add(action)
                }
            }

            return filtered
        }

    override fun getIcon(): Drawable? {
        if (shortcut.type == "suggestion") {
            return SuggestionDrawable(context)
        } else if (shortcut.type == "quickSearch") {
            // A quick-search shortcut without a package skips the database lookups and gets the
            // generic icon below.
            shortcut.packageName?.let { pkgName ->
                val shortcutClassName = shortcut.componentName
                    ?.let { ComponentName.unflattenFromString(it) }?.className

                // try for exact match class name
                var info = shortcutClassName?.let { app.database.launcherDao()
                    .getBlobByKey(pkgName, it,
                        app.userProfiles.getCurrentUserId()
                    ) }
                if (info == null) {
                    // try for package match
                    info = app.database.launcherDao()
                        .getAppsByKey(pkgName,
                            app.userProfiles.getCurrentUserId()
                        ).firstOrNull()?.let { app.database.launcherDao().getBlob(it.id) }
                }

                // A stored blob is returned as decoded, without the user badge that the fallback
                // icon gets.
                if (info != null) {
                    return AdaptiveIconManager.fromBytes(info)
                }
            }
        }

        // Reached for every type other than suggestion, and for quick searches when no stored icon
        // was found.
        val iconDrawable = SesameIconFactory.createShortcutIcon(
            app,
            shortcut.iconUri,
            shortcut.plainLabel,
            shortcut.packageName
        )

        // Adds the profile badge for model.user and reshapes non-adaptive icons when the icon
        // manager says so.
        return iconProcessor.createBadgedDrawable(
            iconDrawable,
            model.user,
            app.iconManager.shouldReshapeNonAdaptive()
        )
    }

    override fun isShortcut(): Boolean = true
}
