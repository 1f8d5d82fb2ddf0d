package dralalio.launcher.icon

import android.content.pm.LauncherActivityInfo
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.dialog.SimpleDialogSheet
import dralalio.launcher.shortcut.ShortcutInfo3 as ShortcutItemInfo
import dralalio.launcher.shortcut.ShortcutMapper
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.TaskRunner
import dralalio.launcher.util.UrlOpener
import app.purchase.AppEntityInitializer
import common.AppInfo
import app.purchase.AppInfoShortcut
import app.purchase.AppUtils
import app.purchase.ChangeTracker
import app.purchase.LauncherDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IconPackManager {

    object IconSortComparator : Comparator<IconPackInfo> {
        override fun compare(d: IconPackInfo, d1: IconPackInfo): Int {
            // Orders packs by package name using plain String ordering, which is case-sensitive.
            return (d.`package`).compareTo(d1.`package`)
        }
    }

    object IconPackStoreOpener {
        operator fun invoke(dialog: SimpleDialogSheet, view: View) {
            openIconPackSearch(dialog, view)
        }

        /** Opens application store app on icon pack search page.  */
        fun openIconPackSearch(dialog: SimpleDialogSheet, view: View) {
            val query: String = dialog.manager.context.getString(R.string.pref_icon_pack)
            // Uri.encode escapes the localized query so spaces or symbols cannot break the search
            // URL.
            UrlOpener.openUrl(
                    dialog.host,
                    "market://search?q=" + Uri.encode(query) + "&c=apps",
                    view
            )
        }
    }

    fun setCustomIcon(iconSource: IconSource?, shortcut: AppInfo) {
        GlobalScope.launch(Dispatchers.Main) {
            // Database work runs on IO; the returned tracker is dispatched back on Main only after
            // this block finishes.
            val changes = withContext(Dispatchers.IO) {
                val changes = ChangeTracker(core)
                val iconPackStore = core.shortcutStore.iconPackStore
                // Only a DrawableIcon supplies a label; other sources store a null name.
                val iconName: String? = (iconSource as? DrawableIcon)?.source?.label
                // "~none~" marks that no icon pack is selected
                val packageName: String = prefs.iconPackPackage ?: "~none~"
                if (shortcut is AppInfoShortcut) {
                    val dao: LauncherDao = core.shortcutStore.entries
                    val initializer = AppEntityInitializer(core)
                    val componentName = shortcut.component
                    val info: LauncherActivityInfo? = core.packageManager().getLauncherActivityInfo(componentName)
                    // Without launcher activity info this app's entry is left unchanged.
                    if (info != null) try {
                        val cd = dao.getById(shortcut.app.id)
                        if (cd != null) {
                            initializer.applyIcon(info, cd, iconSource)
                            dao.update(cd)
                            changes.addChild(ChangeTracker.ItemPlacement(shortcut, cd), false)
                            if (iconSource != null) {
                                iconPackStore.addIconPack(shortcut.app, iconSource.packageName, iconName, cd.iconBytes, cd.positionY, packageName)
                            }
                        }
                    } catch (e: Exception) {
                        AppUtils.reportError(e)
                    }
                } else if (shortcut is ShortcutItemInfo) {
                    val shortcutDao = core.shortcutStore.shortcutDao
                    val model = shortcut.model
                    val mapper = ShortcutMapper(core)
                    try {
                        val ln = shortcutDao.getShortcutByRank(shortcut.app.id)
                        if (ln != null) {
                            // Null when the source is another type or the pack's provider is not a
                            // ShortcutIconProvider; a null k is then applied.
                            val drawable: Drawable? = when (iconSource) {
                                is IconPackItem -> (prefs.iconPackFor(iconSource.packageName) as? ShortcutIconProvider)?.loadIcon(ln)
                                is DrawableIcon -> iconSource.drawable
                                else -> null
                            }
                            val k: EncodedBitmap? = drawable?.let { d -> mapper.iconFactory.createIcon(d, model.user, false, true) }
                            mapper.applyIcon(ln, k, core.packageManager())
                            shortcutDao.removeShortcut(ln)
                            changes.addChild(ChangeTracker.ShortcutEntry(shortcut, ln), false)
                            // Both are required because k's bytes and hash are what the store
                            // records.
                            if (iconSource != null && k != null) {
                                iconPackStore.addIconPack(shortcut.app, iconSource.packageName, iconName, k.bytes, k.hash, packageName)
                            }
                        }
                    } catch (e: Exception) {
                        AppUtils.reportError(e)
                    }
                } else {
                    // Any other AppInfo type throws out of the IO block, so dispatchChanges is
                    // never reached and nothing is published.
                    throw SwitchCaseException(shortcut.toString())
                }
                // A null source is reported for this app under the selected pack name, or
                // "~none~".
                if (iconSource == null) {
                    iconPackStore.notifyError(shortcut.app, packageName)
                }
                TaskRunner.launch(context)
                changes
            }
            changes.dispatchChanges()
        }
    }
}
