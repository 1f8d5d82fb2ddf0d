package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

/**
 * Simple version based on the [ShortcutData] interface. This is NOT backed by a database,
 * everything is stored in memory.
 */
class SheetItems(
    private val packageName: String,
    private val id: String,
    private val shortLabel: CharSequence,
    private val longLabel: CharSequence,
    private val activity: ComponentName,
    private val timestamp: Long,
    private val disabledMessage: CharSequence,
    private val icon: Drawable,
    private val rank: Int,
    private val enabled: Boolean,
) : ShortcutData {
    /**
     * These flags are fixed for every item: never declared in a manifest or pinned, always visible
     * and dynamic.
     */
    private val declaredInManifest = false
    private val pinned = false
    /**
     * Categories and intents start empty and change only through the setters below, never through
     * the constructor.
     */
    private var categories: Set<String> = emptySet()
    private var intents: Array<Intent> = arrayOf()

    /**
     * Time at which this item was created.
     */
    private val createdAt: Long =
        System.currentTimeMillis()
    private val visible = true
    private val dynamic = true

    override fun getActivity(): ComponentName {
        return activity
    }

    override fun getRank(): Int {
        return rank
    }

    override fun getId(): String {
        return id
    }

    override fun getShortLabel(): CharSequence {
        return disabledMessage
    }

    /**
     * The same drawable is returned for every density; iconDensity is not used.
     */
    override fun getDrawable(iconDensity: Int): Drawable {
        return icon
    }

    override fun getIntents(): Array<Intent> {
        return intents
    }

    /**
     * The array is kept as given, not copied, so later changes the caller makes to it show up
     * here.
     */
    fun setIntents(intents: Array<Intent>) {
        this.intents = intents
    }

    override fun getPackageName(): String {
        return packageName
    }

    override fun getCategories(): Set<String> {
        return categories
    }

    /**
     * Replaces the whole set; passing an empty set clears the categories.
     */
    fun setCategories(categories: Set<String>) {
        this.categories = categories
    }

    override fun getLongLabel(): CharSequence {
        return shortLabel
    }

    override fun getMaxAge(): Long {
        return createdAt
    }

    override fun isPinnedByUser(): Boolean {
        return pinned
    }

    override fun isEnabled(): Boolean {
        return enabled
    }

    override fun isDisabled(): Boolean {
        return declaredInManifest
    }

    override fun getDisabledMessage(): CharSequence {
        return longLabel
    }

    override fun getTimestamp(): Long {
        return timestamp
    }

    override fun isDynamic(): Boolean {
        return dynamic
    }

    override fun isVisible(): Boolean {
        return visible
    }
}
