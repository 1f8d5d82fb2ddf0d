/*
 * Turns three kinds of shortcut source into ShortcutInfo2 records: ShortcutData records, Sesame
 * shortcuts with their actions, and shortcut-creation intents. It also maintains the bit flags
 * that those records keep in iconRes. Each builder fills the constructor, looks up a sort order
 * through resolveSortOrder, then calls ensureIcon. ensureIcon uses resolveIcon to pick a drawable
 * by the record's priority, renders it, and stores the bytes and hash in payload and flags. Bit
 * 0x40 in iconRes marks a user-set icon that ensureIcon leaves untouched. Bit 0x80 marks a label
 * override, and setLabelOverride parks the replaced intentAction in componentName.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Parcelable

import common.FolderIconDrawable
import app.purchase.GrayscaleBitmapDrawable
import app.purchase.LabelFormatter
import common.LaunchTarget
import app.purchase.ResourceHelper
import app.purchase.LayoutHost
import common.sanitizeLabel

import dralalio.launcher.R
import dralalio.launcher.core.LauncherScreen
import dralalio.launcher.icon.AdaptiveIconManager
import dralalio.launcher.icon.EncodedBitmap
import dralalio.launcher.icon.IconRenderer
import dralalio.launcher.icon.getIconDensity
import dralalio.launcher.icon.getIconRenderer
import dralalio.launcher.sesame.SesameIconFactory
import dralalio.launcher.util.EntityException
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException

import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

class ShortcutMapper(private val core: LauncherScreen) {

    private val labelFormatter = LabelFormatter(core)

    /**
     * The renderer is fetched once here, so every icon this mapper encodes goes through the
     * renderer present when the mapper was built.
     */
    private val iconFactory = core.iconManager.getIconRenderer()
    private val adaptiveIcons = core.iconManager.adaptiveIcons
    private val context = core.context

    /**
     * Returns the stored sort order for the given target, else for the package and class,
     * else the first one stored for the package, or 0.
     */
    private fun resolveSortOrder(target: LaunchTarget? = null, packageName: String? = null, className: String? = null,
                                 userId: Long = core.userProfiles.getCurrentUserId()): Int {
        val dao = core.database.getLauncherDao()
        // The target's own user, converted to a serial by serialFor, takes precedence over userId;
        // userId is used only when the target has no user.
        target?.let { pinned ->
            dao.getIdByKeys(pinned.packageName(), pinned.className,
                          pinned.user()?.let { core.userProfiles.serialFor(it) } ?: userId)?.let { return it }
        }

        // Without a package nothing else can match, so a failed target lookup ends here with 0.
        if (packageName == null)
            return 0

        if (className != null)
            dao.getIdByKeys(packageName, className, userId)?.let { return it }
        // Several rows can share a package; the first id returned wins, and an empty result gives
        // 0.
        return dao.getIdsByKey(packageName, userId).firstOrNull() ?: 0
    }

    private fun resolveIcon(info: ShortcutInfo2, data: ShortcutData?): Drawable? {
        // priority picks the icon source. 0 draws from ShortcutData at the current icon density
        // and yields null when data is null. 1 decodes iconBytes. 2 builds a Sesame icon. 3 draws
        // a folder icon. Any other value throws SwitchCaseException.
        return when (info.priority) {
            0 -> data?.getDrawable(core.iconManager.getIconDensity())
            1 -> AdaptiveIconManager.decodeIcon(info.iconBytes)
            2 -> with(info) {
                val label = this.label
                // 0x100: search shortcut
                if ((iconRes and 0x100) == 0x100)
                    SesameIconFactory.wrapWithBackground(core, ResourceHelper.getDrawable(context, R.drawable.ic_search_24dp)!!, label)
                else {
                    // A non-empty longLabel other than "open" gives an intent icon; otherwise
                    // description, if present, is parsed as a URI for a shortcut icon.
                    if (longLabel.isNotEmpty() && longLabel != "open")
                        SesameIconFactory.createIntentIcon(core, longLabel, label)
                    else
                        SesameIconFactory.createShortcutIcon(core, description?.let { Uri.parse(it) },
                                                             intentAction, label)
                }
            }
            3 -> FolderIconDrawable(context,
                    ResourceHelper.getDrawable(context, R.drawable.ic_folder_24dp),
                    ResourceHelper.getColor(context, R.color.niagara_dark_blue),
                    ResourceHelper.getColor(context, R.color.background_light))
            else -> throw SwitchCaseException(info.priority)
        }
    }

    /**
     * Rebuilds payload and flags from resolveIcon unless the record carries a custom icon. Callers
     * rely on it after setting priority and iconRes.
     */
    fun ensureIcon(info: ShortcutInfo2, data: ShortcutData?, skipIfMissing: Boolean = true) {
        // 0x40: custom icon set, keep it
        if ((info.iconRes and 0x40) == 0x40)
            return

        // When no drawable is found, the default skipIfMissing keeps the existing payload and
        // flags. For example, priority 0 with null data returns here. With skipIfMissing false, a
        // link icon is drawn instead.
        val drawable = resolveIcon(info, data) ?: run {
            if (skipIfMissing)
                return
            else
                SesameIconFactory.wrapWithBackground(core, ResourceHelper.getDrawable(context, R.drawable.ic_link_24dp)!!, info.label)
        }

        // The drawable is encoded for the current user's handle, whatever user the record belongs
        // to.
        val encoded = iconFactory.createIconInfo(drawable, core.userProfiles.getUserHandle(), adaptiveIcons)
        info.payload = encoded.bytes
        info.flags = encoded.hash
    }

    /**
     * Used to copy an existing record to a new record.
     * Preserves shortcut id, rank, state, and icon/label override flags from [source].
     */
    fun copyEntity(source: ShortcutInfo2, target: ShortcutInfo2) {
        // Fails with IllegalStateException unless both records have priority 0.
        check(source.priority == 0 && target.priority == 0)
        val flags = source.iconRes
        target.shortcutId = source.shortcutId
        target.rank = source.rank
        target.state = source.state
        // The override bits are ORed into the target's existing flags, so a copy can add 0x20,
        // 0x40 or 0x80 but never clears them. For example, target 0x04 with source 0x60 gives
        // 0x64.
        target.iconRes = (target.iconRes or (flags and 0x20)
                                              or (flags and 0x40)
                                              or (flags and 0x80))
        // The icon is taken over only when it is custom; otherwise the target keeps the icon it
        // rendered itself.
        if ((flags and 0x40) == 0x40) {
            target.payload = source.payload
            target.flags = source.flags
        }
        // With a label override, both the shown label and its formatted category come from the
        // source.
        if ((flags and 0x80) == 0x80) {
            target.intentAction = source.intentAction
            target.category = source.category
        }
        target.iconBytes = source.iconBytes
        target.sortOrder = source.sortOrder
        target.componentName = source.componentName
        target.badgeCount = source.badgeCount
    }

    /**
     * Builds and initializes a new [ShortcutInfo2] object from the
     * given [ShortcutData].
     */
    fun fromAppInfo(data: ShortcutData, withSortOrder: Boolean, target: LaunchTarget? = null,
                    id: Int = 0): ShortcutInfo2 {

        // data.timestamp is validated and used as the user serial for this record and for the sort
        // order lookup.
        LauncherUtil.validateSerialNumber(data.timestamp)
        core.userProfiles.getUserHandleFor(data.timestamp)

        val longLabel = data.disabledMessage?.toString()
        val shortLabel = data.shortcutKey
        val packageName = data.packageName
        val className = data.activity?.className
        // With withSortOrder false both sort fields stay 0 and no database query is made.
        val sortOrder = if (withSortOrder) resolveSortOrder(target, packageName, className, data.timestamp) else 0

        val info = ShortcutInfo2(id,
                    packageName,
                    className,
                    data.timestamp,
                    data.label,
                    if (data.intents.isEmpty()) "" else
                        data.intents.joinToString("\n", transform = IntentSeparatorValidator),
                    if (data.categories.isEmpty()) "" else
                        data.categories.joinToString("\n", transform = NoNewlineValidator),
                    shortLabel,
                    null,
                    labelFormatter.format(shortLabel),
                    (if (data.isPinnedByUser) 4 else 0) or (if (!data.isEnabled) 8 else 0) or
                            (if (data.isVisible) 16 else 0) or (if (!data.isDisabled) 0 else 2) or
                            (if (data.isDynamic) 32 else 0),
                    null,
                    0,
                    data.maxAge,
                    0,
                    sortOrder,
                    sortOrder,
                    0,
                    null,
                    if (longLabel != shortLabel) longLabel else null,
                    data.rank)

        ensureIcon(info, data)
        return info
    }

    /**
     * Builds and initializes a new [ShortcutInfo2] object from the
     * given [SesameShortcut] and [ShortcutAction] record.
     */
    fun fromSesameShortcut(shortcut: SesameShortcut, target: LaunchTarget?, action: ShortcutAction,
                           id: Int = 0): ShortcutInfo2 {
        // Shortcuts of type "appComponent" are rejected, since this builder creates only non-app
        // entries.
        if (shortcut.type == "appComponent")
            throw EntityException("Shortcut is an app")

        val packageName = shortcut.packageName
        // className is null when there is no component or the flattened string does not parse.
        val className = shortcut.componentName?.let { ComponentName.unflattenFromString(it)?.className }
        val sortOrder = resolveSortOrder(target, packageName, className)
        // Searchable types get a sanitized label and bit 0x100, which resolveIcon reads to draw
        // the search icon.
        val searchable = shortcut.type == "quickSearch" || shortcut.type == "tempDeepLink" ||
                shortcut.type == "suggestion"
        val label = shortcut.plainLabel.let { if (searchable) sanitizeLabel(it) else it }

        val info = ShortcutInfo2(id,
                    packageName ?: "",
                    className,
                    core.userProfiles.getCurrentUserId(),
                    shortcut.type,
                    action.intent.toUri(0),
                    "",
                    label,
                    null,
                    labelFormatter.format(label),
                    (if (searchable) 0x100 else 0),
                    null,
                    0,
                    System.currentTimeMillis(),
                    2,
                    sortOrder,
                    sortOrder,
                    0,
                    shortcut.iconUri?.toString(),
                    null,
                    0)

        ensureIcon(info, null)
        return info
    }

    /**
     * Sets or clears a custom icon of the given shortcut.
     * A null icon clears it and the icon is computed again.
     */
    fun updateIcon(info: ShortcutInfo2, icon: EncodedBitmap?, callback: LayoutHost) {
        val override = (info.iconRes and 0x40) == 0x40
        val flatten = icon != null

        // A non-null icon sets 0x40 and stores its bytes and hash; null clears 0x40.
        info.iconRes = if (flatten) info.iconRes or 0x40
                else info.iconRes and 0x40.inv()
        if (flatten) {
            info.payload = icon!!.bytes
            info.flags = icon.hash
        }
        else if (override) {
            ensureIcon(info,  if (info.priority != 0
                            || !SdkVersionFlags.isAtLeastApi25) null
                                else callback.getShortcut(info.label,
                                            core.userProfiles.getUserHandleFor(info.timestamp),
                                            info.targetUri))
        }
    }

    /**
     * Sets or clears the pinned state of the given [ShortcutInfo2].
     */
    fun setPinned(info: ShortcutInfo2, pinned: Boolean) {
        // Only bit 2 of iconRes changes; all other flags are preserved.
        info.iconRes = if (pinned) info.iconRes or 2
                        else info.iconRes and 2.inv()
    }

    /**
     * Updates the label override state of the given [ShortcutInfo2].
     * Also updates the category string value.
     */
    fun setLabelOverride(info: ShortcutInfo2, label: String?) {
        // On the first override, the original intentAction is parked in componentName; later
        // overrides keep that parked value. Clearing restores it. For example, "Mail" overridden
        // with "Inbox" stores componentName "Mail", and clearing brings back "Mail" with
        // componentName null.
        val override = (info.iconRes and 0x80) != 0
        val flatten = (label != null)
        if (flatten) {
            if (!override)
                info.componentName = info.intentAction
            info.intentAction = label.toString()
        }
        else if (override) {
            info.intentAction = info.componentName ?: info.intentAction
            info.componentName = null
        }
        else return

        info.iconRes = if (flatten) info.iconRes or 0x80
                        else info.iconRes and 0x80.inv()
        // category is always recomputed from the label now shown.
        info.category = labelFormatter.format(info.intentAction)
    }

    fun getIconFactory(): IconRenderer {
        return iconFactory
    }

    /**
     * Builds a new [ShortcutInfo2] object from the given shortcut intent.
     * @throws EntityException If intent was invalid
     */
    fun fromShortcutIntent(intent: Intent, id: Int = 0): ShortcutInfo2 {
        val util = LauncherUtil
        // Any of the three extras failing LauncherUtil.isExtraInstanceOf rejects the whole intent.
        if (!util.isExtraInstanceOf(intent, Intent.EXTRA_SHORTCUT_INTENT, Intent::class.java) ||
                !util.isExtraInstanceOf(intent, Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource::class.java) ||
                !util.isExtraInstanceOf(intent, Intent.EXTRA_SHORTCUT_ICON, Bitmap::class.java))
            throw EntityException("shortcut intent invalid")

        val deliver = intent.getParcelableExtra<Intent?>(Intent.EXTRA_SHORTCUT_INTENT) ?:
                        throw EntityException("launch intent null")
        // The package comes from the explicit component, else from the intent's package. If both
        // are null, the stored package is "" and resolveSortOrder returns 0.
        val packageName = deliver.component?.packageName ?: deliver.getPackage()

        var attr: String? = null
        var drawable: Drawable? = null
        val iconExtra = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_SHORTCUT_ICON)

        // A Bitmap icon extra is used directly. Otherwise an icon resource is loaded through the
        // renderer and its resource name is kept in attr. On API 26 and above, adaptive icons are
        // flattened to a bitmap first.
        if (iconExtra != null || intent.hasExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)) {
            // The resource extra is read only when the icon extra is absent or is not a Bitmap.
            if (iconExtra is Bitmap)
                drawable = GrayscaleBitmapDrawable(iconExtra)
            else {
                val res = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)
                if (res is Intent.ShortcutIconResource) {
                    attr = res.resourceName
                    drawable = iconFactory.loadShortcutIcon(res, 0)
                    if (SdkVersionFlags.isAtLeastApi26 && drawable is AdaptiveIconDrawable) {
                        drawable = AdaptiveIconManager.toBitmap(drawable)?.let { bit -> GrayscaleBitmapDrawable(bit) }
                    }
                }
            }
        }

        // With no drawable, icon is null, so payload is null and the hash is 0.
        val icon = AdaptiveIconManager.toBitmap(drawable)?.let { bit -> EncodedBitmap(bit) }
        val userId = core.userProfiles.getCurrentUserId()
        val label = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME) ?:
            throw EntityException("shortcut doesn't have a label")

        val sortOrder = resolveSortOrder(null, packageName)
        // FLAG_ACTIVITY_NEW_TASK is added before serialization, so the stored URI carries it.
        deliver.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        var actionUri: String
        // Any serialization failure is reported as EntityException, like the other invalid-input
        // cases.
        try { actionUri = deliver.toUri(0) } catch (e: Exception) {
            throw EntityException("shortcut intent couldn't be serialized.")
        }

        val info = ShortcutInfo2(id,
            packageName ?: "",
            null,
            userId,
            "",
            actionUri,
            "",
            label,
            null,
            labelFormatter.format(label),
            0,
            icon?.bytes,
            icon?.hash ?: 0,
            System.currentTimeMillis(),
            1,
            sortOrder,
            sortOrder,
            0,
            attr,
            null,
            0)

        // ensureIcon runs with null data; when resolveIcon finds nothing, the icon bytes set above
        // stay.
        ensureIcon(info, null)
        return info
    }

}
