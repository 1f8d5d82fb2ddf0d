/*
 * Finds the installed apps that answer any intent action in a string-array resource, builds the
 * icon pack picker list around them, and writes a chosen icon for one launcher item into the
 * database. The selected pack's package name lives in `prefs`, which is shared state:
 * `validateSelection`, `onItemsChanged`, `setCustomIcon` and the picker all read it, and the first
 * two clear it. `showIconPackPicker` calls `loadIconPacks`, then `validateSelection`, then adds
 * synthetic entries before opening `IconPackDialogFactory`. `applyIcon` and `launchApply` both
 * lead to `setCustomIcon`, which does its database work on the IO dispatcher and then dispatches
 * the collected changes on Main. The companion parses a pack's appfilter XML into a
 * `CustomIconProvider`.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.graphics.drawable.Drawable
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.text.TextUtils
import android.util.ArrayMap
import android.util.Xml

import common.AppInfo
import app.purchase.AppInfoShortcut
import app.purchase.AppEntityInitializer
import app.purchase.AppUtils
import app.purchase.ErrorLogger
import app.purchase.ChangeTracker
import app.purchase.LauncherDao
import app.purchase.FeatureFlags
import app.purchase.IdFilterListener
import app.purchase.PurchaseModel
import app.purchase.HomeScreenController
import app.purchase.AppEntry

import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.shortcut.ShortcutInfo3
import dralalio.launcher.shortcut.ShortcutMapper
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.TaskRunner
import dralalio.launcher.icon.IconPackManager.IconSortComparator

import java.io.ByteArrayInputStream
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Finds installed icon packs, parses a pack's appfilter resource and
 * shows the icon pack picker.
 */
class IconPackPicker(private val core: LauncherRoot) : IdFilterListener(null), PurchaseModel.PurchaseListener {

    private val context = core.context
    /**
     * Holds the selected pack package, which the validation, removal and icon-writing paths all
     * read or clear.
     */
    private val prefs = core.iconManager

    /**
     * Registration runs at construction, so purchase and item callbacks can arrive before any
     * picker is ever opened.
     */
    init {
        core.iconPackRegistry.register(this)
        core.navigator.addListener(this, true)
    }

    // ========================================================================
    // Validation
    // ========================================================================

    // Clears the selected pack when it is no longer installed or needs pro.
    private fun validateSelection(packs: List<IconPackInfo>, selectedPackage: String?) {
        // With no pack selected there is nothing to check, so the stored choice is left alone.
        if (selectedPackage == null) return

        val selected = packs.find { it.packageName == selectedPackage }
        // A stored "~dots~" choice is found only while the dots flag adds that entry, so it is
        // cleared once the flag is off. With the flag on, it is also cleared whenever the
        // navigator snapshot reports no pro status.
        if (selected == null || (selected.isProOnly && !core.navigator.snapshot.isPro)) {
            prefs.setIconPack(core, null)
        }
    }

    // ========================================================================
    // Icon pack discovery
    // ========================================================================

    private fun loadIconPacks(): MutableList<IconPackInfo> {
        // An app that answers several actions comes back once per action; the set collapses these
        // to one entry as far as `IconPackInfo` equality treats them as equal.
        val uniquePacks = HashSet<IconPackInfo>()
        val packageManager = context.packageManager
        val launchers = ArrayList<ResolveInfo>()
        // Each configured action is queried separately, and the results are concatenated before
        // deduplication.
        for (action in context.resources.getStringArray(R.array.icon_pack_launchers)) {
            launchers.addAll(packageManager.queryIntentActivities(Intent(action), PackageManager.GET_META_DATA))
        }

        for (info in launchers) {
            val packageName = info.activityInfo.packageName
            // A package can disappear between the query and this lookup; `NameNotFoundException`
            // then skips it silently. Apps with an empty label are skipped as well.
            try {
                val appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                val label = packageManager.getApplicationLabel(appInfo)
                if (!TextUtils.isEmpty(label)) {
                    uniquePacks.add(IconPackInfo(packageName, label.toString()))
                }
            } catch (_: PackageManager.NameNotFoundException) {
            }
        }

        val packs = uniquePacks.toMutableList()
        // Sorting happens before the dots entry is inserted at index 0, so that entry stays first
        // whatever the comparator does.
        packs.sortWith(IconSortComparator)

        if (FeatureFlags.showDotsPack()) {
            packs.add(0, IconPackInfo("~dots~", context.getString(R.string.icon_pack_dots), true))
        }
        return packs
    }

    // ========================================================================
    // AppInfo listener
    // ========================================================================

    private fun hasPackage(packageName: String, items: List<AppInfo>): Boolean {
        // Only `AppInfoShortcut` items can match a package name; `ShortcutInfo3` items never do.
        return items.any { it is AppInfoShortcut && it.appInfo.packageName == packageName }
    }

    override fun onItemsChanged(idHash: Int, added: List<AppInfo>, removed: List<AppInfo>, replaceInPlace: Collection<AppInfo>, modifiedItems: Collection<AppInfo>) {
        val currentPack = prefs.getIconPackPackage() ?: return
        if (!added.isEmpty() && hasPackage(currentPack, added)) {
        }
        // Uninstalling the selected pack's app drops the selection, so later icon writes record
        // "~none~" as their pack.
        if (!removed.isEmpty() && hasPackage(currentPack, removed)) {
            prefs.setIconPack(core, null)
        }
    }

    /**
     * Called on every screen switch of the home list: the selected pack is checked again, as on a
     * purchase change.
     */
    fun refresh() {
        // Rebuilds the full pack list from the package manager on each call before validating.
        validateSelection(loadIconPacks(), prefs.getIconPackPackage())
    }

    fun showInstallPrompt() {
        core.dialogManager.showSheet(configure = GetMoreIconPacksAction)
    }

    // ========================================================================
    // Purchase listener
    // ========================================================================

    override fun onStateChanged(purchases: PurchaseModel.Entitlements) {
        // An entitlement change can flip pro status, so the current pack is checked again against
        // a freshly loaded list.
        val packs = loadIconPacks()
        val currentPackage = prefs.getIconPackPackage()
        validateSelection(packs, currentPackage)
    }

    // ========================================================================
    // Picker dialog
    // ========================================================================

    fun enqueueApply(appInfo: AppInfo, packData: IconPackData) {
        // Goes through the `addGesture` extension at the end of this file, which calls
        // `switchScreen` with force set to true.
        core.homeScreen.addGesture(SelectCustomIconScreen(core, packData, appInfo), true)
    }

    fun applyIcon(appInfo: AppInfo) {
        // A null source means reset: `setCustomIcon` then stores no pack entry and calls
        // `notifyError` instead.
        launchApply(appInfo, null)
    }

    /** Runs the icon update for [appInfo] in a coroutine on the core scope. */
    fun launchApply(appInfo: AppInfo, source: IconSource?) {
        // `setCustomIcon` starts its own `GlobalScope` coroutine, so this core-scope coroutine
        // only starts that work and ends at once.
        core.launch { setCustomIcon(source, appInfo) }
    }

    fun getIconPackLabel(): String {
        // Falls back to the "none" string when no label has been stored under this key.
        val label = core.preferences.getString("dralalio.launcher.key.ICON_PACK_LABEL", null)
        return label ?: context.getString(R.string.icon_pack_none)
    }

    fun showIconPackPicker(appInfo: AppInfo? = null) {
        val packs = loadIconPacks()
        // With the dots flag on, the list is never empty, so the install prompt appears only when
        // the flag is off and no packs are found.
        if (packs.isEmpty() && !FeatureFlags.showDotsPack()) {
            showInstallPrompt()
            return
        }

        // Validation runs first, so `currentPack` already reflects a selection that was just
        // cleared.
        validateSelection(packs, prefs.getIconPackPackage())
        val currentPack = prefs.getIconPackPackage()

        // The "~none~" entry is added for the global picker (no item) and for an `AppInfoShortcut`
        // while a pack is selected, with different wording. Editing a `ShortcutInfo3` never gets
        // it.
        if (appInfo == null || (appInfo is AppInfoShortcut && currentPack != null)) {
            val str = context.getString(
                if (appInfo == null) R.string.icon_pack_none else R.string.edit_icon_no_icon_pack
            )
            packs.add(0, IconPackInfo("~none~", str))
        }

        // Inserted at index 0 after "~none~", so the final order is: reset, none, dots, the sorted
        // packs, and "~more~" last.
        if (appInfo != null && appInfo.isSelectable()) {
            packs.add(0, IconPackInfo("~reset~", context.getString(R.string.edit_reset_icon)))
        }
        packs.add(IconPackInfo("~more~", context.getString(R.string.dialog_button_get_more_icon_packs)))

        val selected = currentPack ?: "~none~"
        IconPackDialogFactory(core, packs, this, appInfo, selected).showIconPicker()
    }

    // ========================================================================
    // Pack loading
    // ========================================================================

    fun setCustomIcon(iconSource: IconSource?, shortcut: AppInfo) {
        // The database work runs on IO inside `withContext`; its `ChangeTracker` result is
        // dispatched back on Main.
        GlobalScope.launch(Dispatchers.Main) {
            val changes = withContext(Dispatchers.IO) {
                val changes = ChangeTracker(core)
                val iconPackStore = core.database.iconPackStore()
                // An entry name is available only for `DrawableIcon` sources; it is null for pack
                // items and for resets.
                val iconName: String? = (iconSource as? DrawableIcon)?.source?.entryName
                // "~none~" marks that no icon pack is selected
                val packageName: String = prefs.getIconPackPackage() ?: "~none~"
                if (shortcut is AppInfoShortcut) {
                    val dao: LauncherDao = core.database.launcherDao()
                    val initializer = AppEntityInitializer(core)
                    // If no launcher activity is found, this branch changes nothing, though a null
                    // source still reaches `notifyError` below.
                    val info: LauncherActivityInfo? = core.appLoader.findActivity(shortcut.appInfo)
                    if (info != null) try {
                        val cd = dao.getById(shortcut.id.id)
                        if (cd != null) {
                            // The initializer writes the new icon into the loaded entity, and that
                            // entity is then saved and recorded as an `ItemPlacement` change.
                            initializer.applyIcon(info, cd, iconSource)
                            dao.update(cd)
                            changes.addChild(ChangeTracker.ItemPlacement(shortcut, cd), false)
                            if (iconSource != null) {
                                iconPackStore.addIconPack(shortcut.id, iconSource.label, iconName, cd.iconBytes, cd.iconHash, packageName)
                            }
                        }
                    } catch (e: Exception) {
                        // Errors are reported and swallowed, so the tracker is still returned and
                        // dispatched and `TaskRunner` still runs.
                        ErrorLogger.reportError(e)
                    }
                } else if (shortcut is ShortcutInfo3) {
                    val shortcutDao = core.database.shortcutDao()
                    val model = shortcut.model
                    val mapper = ShortcutMapper(core)
                    try {
                        val ln = shortcutDao.getShortcutByRank(shortcut.id.id)
                        if (ln != null) {
                            // A pack item loads the pack by its label and yields a drawable only
                            // if that provider is a `ShortcutIconProvider`. A direct drawable is
                            // used as is, and a null source yields null.
                            val drawable: Drawable? = when (iconSource) {
                                is IconPackItem -> (prefs.loadIconPack(iconSource.label) as? ShortcutIconProvider)?.loadIcon(ln)
                                is DrawableIcon -> iconSource.drawable
                                else -> null
                            }
                            // When `drawable` is null, `k` is null too, and `updateIcon` receives
                            // null.
                            val k: EncodedBitmap? = drawable?.let { d -> mapper.getIconFactory().createIconInfo(d, model.user, false, true) }
                            mapper.updateIcon(ln, k, core.appLoader)
                            shortcutDao.removeShortcut(ln)
                            changes.addChild(ChangeTracker.ShortcutEntry(shortcut, ln), false)
                            // A pack entry is stored only when encoding produced bytes, so a pack
                            // that returned no icon leaves no record.
                            if (iconSource != null && k?.bytes != null) {
                                iconPackStore.addIconPack(shortcut.id, iconSource.label, iconName, k.bytes, k.hash, packageName)
                            }
                        }
                    } catch (e: Exception) {
                        ErrorLogger.reportError(e)
                    }
                } else {
                    // Any other item type throws here inside the IO block; `TaskRunner` is skipped
                    // and no changes are dispatched.
                    throw SwitchCaseException(shortcut.toString())
                }
                if (iconSource == null) {
                    // Runs after either branch whenever the source is null, keyed by item id and
                    // the current pack package.
                    iconPackStore.notifyError(shortcut.id, packageName)
                }
                // Runs on the IO dispatcher for every handled item, whether or not an icon was
                // written.
                TaskRunner.launch(context)
                changes
            }
            changes.dispatchChanges()
        }
    }

    companion object {

        /**
         * Returns the first attribute present, in the order img, img0, img1, img2, img3. For
         * example, a tag carrying only img1 and img3 yields img1.
         */
        private fun readImgAttribute(parser: XmlPullParser): String? {
            var value = parser.getAttributeValue(null, "img")
            if (value == null) value = parser.getAttributeValue(null, "img0")
            if (value == null) value = parser.getAttributeValue(null, "img1")
            if (value == null) value = parser.getAttributeValue(null, "img2")
            if (value == null) value = parser.getAttributeValue(null, "img3")
            return value
        }

        fun openXmlResource(
            context: Context,
            resources: Resources,
            packageName: String,
            resName: String,
        ): XmlPullParser? {
            try {
                // `getIdentifier` returns 0 when the pack has no such xml resource, which sends
                // lookup to the assets fallback.
                val id = resources.getIdentifier(resName, "xml", packageName)
                if (id != 0) {
                    return context.packageManager.getXml(packageName, id, null)
                }

                // Fall back to an XML file in the pack's assets.
                val parser = XmlPullParserFactory.newInstance().newPullParser()
                // The whole asset is read into memory and `use` closes the stream, so the returned
                // parser holds no open file.
                parser.setInput(ByteArrayInputStream(resources.assets.open("$resName.xml").use { it.readBytes() }), Xml.Encoding.UTF_8.toString())
                return parser
            } catch (_: PackageManager.NameNotFoundException) {
            } catch (e: IOException) {
                AppUtils.logError(e)
            } catch (e: XmlPullParserException) {
                AppUtils.logError(e)
            }
            return null
        }

        fun getPackResources(context: Context, packageName: String): Resources? {
            return try {
                context.packageManager.getResourcesForApplication(packageName)
            } catch (_: Exception) {
                null
            }
        }

        @Throws(IOException::class, XmlPullParserException::class)
        fun loadIconPack(context: Context, packageName: String): CustomIconProvider? {
            val res = getPackResources(context, packageName) ?: return null
            // A null parser skips the loop, so a pack without an appfilter still yields a provider
            // with no overrides, no masks and scale 1.
            val parser = openXmlResource(context, res, packageName, "appfilter")
            val overrides: MutableMap<String, String> = ArrayMap()
            var iconBack: String? = null
            var iconUpon: String? = null
            var iconMask: String? = null
            var scale = 1f

            // Errors from `next()` happen outside the inner try and propagate to the caller, which
            // is why they are declared with `@Throws`.
            while (parser != null && parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                val name = parser.name ?: continue
                // A bad attribute aborts only the current tag. For example, a scale factor of
                // "abc" or a missing factor throws here and is ignored, so scale keeps its
                // previous value.
                try {
                    when (name) {
                        "iconback" -> iconBack = readImgAttribute(parser)
                        "iconupon" -> iconUpon = readImgAttribute(parser)
                        "iconmask" -> iconMask = readImgAttribute(parser)
                        "scale" -> scale = parser.getAttributeValue(null, "factor").toFloat()
                        "item" -> {
                            val component = parser.getAttributeValue(null, "component")
                            val drawable = parser.getAttributeValue(null, "drawable")
                            // Items missing either attribute are skipped; when a component
                            // repeats, the later drawable replaces the earlier one.
                            if (drawable != null && component != null) {
                                overrides[component] = drawable
                            }
                        }
                    }
                } catch (_: Exception) {
                }
            }
            (parser as? XmlResourceParser)?.close()

            return CustomIconProvider(context, res, packageName, overrides, iconBack, iconUpon, iconMask, scale)
        }
    }
}

/**
 * Maps `addGesture` directly onto `switchScreen`, passing the force flag through.
 */
private fun HomeScreenController.addGesture(screen: AppEntry, force: Boolean) = switchScreen(screen, force)
