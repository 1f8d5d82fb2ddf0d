/*
 * A scrollbar section drawn as an icon, with its label scaled to 80% size and an id derived only
 * from its section type. It keeps two one-entry caches. One holds a tinted copy for the last
 * requested color, and the other holds a themed icon for the last light or dark wallpaper state.
 * Each is rebuilt only when its argument changes. Equality accepts any ScrollSection with the same
 * id.
 */
package dralalio.launcher.scrollbar

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import androidx.core.content.ContextCompat
import app.purchase.StyleFactory
import app.purchase.WrappedDrawable as ThemedIcon
import dralalio.launcher.R
import dralalio.launcher.util.ViewUtil

class IconScrollItem(
    private val icon: Drawable,
    label: String = "", section: SectionType,
    private val iconCopy: Drawable = icon.constantState?.newDrawable() ?: icon
) : ScrollSection(section) {

    /**
     * Cache key and value for getTintedIcon, which tints iconCopy: by default a fresh drawable
     * from the icon's constant state, or the icon itself when it has none.
     */
    private var tint: Int? = null
    private var cachedDrawable: Drawable? = null
    private val label : CharSequence

    private var cachedThemedIcon: ThemedIcon? = null
    private var lastDark: Boolean? = null

    init {
        val backString = SpannableStringBuilder().append(label, RelativeSizeSpan(0.80f), 0)
        this.label = backString
    }

    override val id: Long = StyleFactory.toId(section)

    override val title: CharSequence
        get() = label

    fun getTintedIcon(color: Int): Drawable? {
        if (tint == null || tint != color) {
            tint = color
            cachedDrawable = ViewUtil.tintDrawable(iconCopy, color)
        }
        return cachedDrawable
    }

    fun resolveIcon(context: Context, dark: Boolean): Drawable? {
        // lastDark starts null, so the first call always builds and caches the themed icon.
        if (lastDark != dark) {
            lastDark = dark
            val color = ContextCompat.getColor(
                context,
                if (dark) R.color.on_wallpaper_dark else R.color.on_wallpaper_light
            )
            cachedThemedIcon = ThemedIcon(ViewUtil.tintDrawable(icon, color)).also {
                it.applyContext(context)
            }
        }
        return cachedThemedIcon
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScrollSection) return false
        return id == other.id
    }

    override fun hashCode(): Int {
        var result = sectionType.hashCode()
        result = 31 * result + id.hashCode()
        return result
    }

    companion object
}
