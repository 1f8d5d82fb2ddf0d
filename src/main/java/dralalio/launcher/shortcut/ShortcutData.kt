/*
 * Describes one shortcut as read-only properties: package and activity, labels, launch intents,
 * state flags, rank, timestamp, age and categories, plus a density-based drawable lookup.
 * Implementers supply every member except shortcutKey.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

/**
 * Data object that stores shortcut information.
 */
interface ShortcutData {

    val activity: ComponentName?

    val packageName: String

    val shortLabel: CharSequence?

    /**
     * The shortcut id (unique within one package and user).
     */
    val label: String

    val longLabel: CharSequence?

    val disabledMessage: CharSequence?

    val intents: Array<Intent>

    val isPinnedByUser: Boolean

    val isDynamic: Boolean

    val isEnabled: Boolean

    val isDisabled: Boolean

    val isVisible: Boolean

    val rank: Int

    val timestamp: Long

    val maxAge: Long

    val categories: Set<String>

    /**
     * Uses the long label's text, or the disabled message when no long label is set.
     */
    val shortcutKey: String
        get() = longLabel?.toString() ?: disabledMessage?.toString() ?: ""

    fun getDrawable(density: Int): Drawable?

}
