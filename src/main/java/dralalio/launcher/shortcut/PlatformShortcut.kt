/*
 * Adapts an Android ShortcutInfo to the ShortcutData interface. Each property is read from the
 * wrapped info on every access, so values follow that object rather than a snapshot taken at
 * construction. The icon comes from the layout host and the timestamp from the launcher context's
 * user manager, so both collaborators must stay usable for as long as this object is read.
 */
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
     * The platform can return null categories, and they are turned into an empty set so callers
     * never receive null.
     */
    override val categories: Set<String>
        get() {
        return shortcutInfo.categories ?: emptySet()
    }

    override val isDynamic: Boolean
        get() {
        return pinnedFlag
    }

    override val rank: Int
        get() {
        return shortcutInfo.rank
    }

    /**
     * The value is the user manager's serial number for the user who owns the shortcut, not a
     * clock time, so every shortcut of the same user reports the same number.
     */
    override val timestamp: Long
        get() {
        return launcherContext.userManager.getSerialNumberForUser((shortcutInfo.userHandle))
    }

    override val shortLabel: CharSequence?
        get() {
        return shortcutInfo.disabledMessage
    }

    /**
     * Icon loading is left entirely to the layout host, which receives the whole info along with
     * the requested density.
     */
    override fun getDrawable(iconDensity: Int): Drawable? {
        return layoutHost.getShortcutIcon(shortcutInfo, iconDensity)
    }

    override val intents: Array<android.content.Intent>
        get() {
        return arrayOf()
    }

    override val isVisible: Boolean
        get() {
        return shortcutInfo.isDeclaredInManifest
    }

    override val activity: ComponentName?
        get() {
        return shortcutInfo.activity
    }

    override val longLabel: CharSequence?
        get() {
        return shortcutInfo.shortLabel
    }

    override val packageName: String
        get() {
        return shortcutInfo.getPackage()
    }

    override val isEnabled: Boolean
        get() {
        return shortcutInfo.isEnabled
    }

    override val maxAge: Long
        get() {
        return shortcutInfo.lastChangedTimestamp
    }

    override val isDisabled: Boolean
        get() {
        return shortcutInfo.isPinned
    }

    override val label: String
        get() {
        return shortcutInfo.id
    }

    override val isPinnedByUser: Boolean
        get() {
        return shortcutInfo.isDynamic
    }

    override val disabledMessage: CharSequence?
        get() {
        return shortcutInfo.longLabel
    }
}
