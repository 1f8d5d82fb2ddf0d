package iteminfo

import android.graphics.drawable.Drawable

/**
 * What a list row shows of an item: its title and its icon (loaded on demand).
 */
interface ItemDisplay {
    fun getTitle(): CharSequence

    /**
     * Loads the icon; may be expensive.
     */
    fun getIcon(): Drawable?

    /**
     * The icon loaded so far, or null.
     */
    fun getIconDrawable(): Drawable?

    fun isIconLoaded(): Boolean

    fun isShortcut(): Boolean
}
