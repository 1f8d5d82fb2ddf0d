package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

/**
 * Simple version based on the [ShortcutData] interface. This is NOT backed by a database,
 * everything is stored in memory.
 */
class SheetItems(
    packageName: String,
    id: String,
    shortLabel: CharSequence,
    longLabel: CharSequence,
    activity: ComponentName,
    timestamp: Long,
    disabledMessage: CharSequence,
    private val icon: Drawable,
    rank: Int,
    private val enabled: Boolean,
) : ShortcutData {
    /**
     * These flags are fixed for every item: never declared in a manifest or pinned, always visible
     * and dynamic.
     */
    private val declaredInManifest = false
    private val pinned = false
    /**
     * Time at which this item was created.
     */
    private val createdAt: Long =
        System.currentTimeMillis()
    private val visible = true
    private val dynamic = true

    override val activity: ComponentName = activity

    override val rank: Int = rank

    override val label: String = id

    override val shortLabel: CharSequence = disabledMessage

    /**
     * The same drawable is returned for every density; iconDensity is not used.
     */
    override fun getDrawable(iconDensity: Int): Drawable {
        return icon
    }

    /**
     * Categories and intents start empty and change only through their setters, never through
     * the constructor.
     *
     * The array is kept as given, not copied, so later changes the caller makes to it show up
     * here.
     */
    override var intents: Array<Intent> = arrayOf()

    override val packageName: String = packageName

    /**
     * Replaces the whole set; passing an empty set clears the categories.
     */
    override var categories: Set<String> = emptySet()

    override val longLabel: CharSequence = shortLabel

    override val maxAge: Long
        get() = createdAt

    override val isPinnedByUser: Boolean
        get() = pinned

    override val isEnabled: Boolean
        get() = enabled

    override val isDisabled: Boolean
        get() = declaredInManifest

    override val disabledMessage: CharSequence = longLabel

    override val timestamp: Long = timestamp

    override val isDynamic: Boolean
        get() = dynamic

    override val isVisible: Boolean
        get() = visible
}
