package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.graphics.drawable.Drawable
import common.LayoutHost
import dralalio.launcher.core.LauncherContext

// ShortcutData implementation backed by an Android ShortcutInfo object
class PlatformShortcut(
    private val launcherContext: LauncherContext,
    private val layoutHost: LayoutHost,
    private val shortcutInfo: ShortcutInfo
) : ShortcutData {

    private var pinnedFlag:Boolean = false

    init {
        // The extras are read but not used.
        shortcutInfo.extras
    }

    /**
     * The platform may report no categories, so an empty set is returned and callers never see
     * null.
     */
    override fun getCategories(): Set<String> {
        return shortcutInfo.categories ?: emptySet()
    }

    override fun isDynamic(): Boolean {
        return pinnedFlag
    }

    override fun getRank(): Int {
        return shortcutInfo.rank
    }

    override fun getTimestamp(): Long {
        return launcherContext.userManager.getSerialNumberForUser((shortcutInfo.userHandle))
    }

    override fun getShortLabel(): CharSequence? {
        return shortcutInfo.disabledMessage
    }

    /**
     * Loading is left to the layout host, which gets the requested density unchanged; the result
     * may be null.
     */
    override fun getDrawable(iconDensity: Int): Drawable? {
        return layoutHost.loadShortcutIcon(shortcutInfo, iconDensity)
    }

    override fun getIntents(): Array<android.content.Intent> {
        return arrayOf()
    }

    override fun isVisible(): Boolean {
        return shortcutInfo.isDeclaredInManifest
    }

    override fun getActivity(): ComponentName? {
        // Null when the platform shortcut is not tied to an activity.
        return shortcutInfo.activity
    }

    override fun getLongLabel(): CharSequence? {
        return shortcutInfo.shortLabel
    }

    override fun getPackageName(): String? {
        return shortcutInfo.getPackage()
    }

    override fun isEnabled(): Boolean {
        return shortcutInfo.isEnabled
    }

    override fun getMaxAge(): Long {
        return shortcutInfo.lastChangedTimestamp
    }

    override fun isDisabled(): Boolean {
        return shortcutInfo.isPinned
    }

    /**
     * A shortcut id is unique only within one package and user, so it is not a key on its own.
     */
    override fun getId(): String? {
        return shortcutInfo.id
    }

    override fun isPinnedByUser(): Boolean {
        return shortcutInfo.isDynamic
    }

    override fun getDisabledMessage(): CharSequence? {
        return shortcutInfo.longLabel
    }
}
