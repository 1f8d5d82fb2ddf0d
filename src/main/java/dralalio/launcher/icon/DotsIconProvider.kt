/*
 * Supplies the "~dots~" icon style. Every icon is a ResourceIconDrawable whose resource
 * DotsColorPicker picks from one fixed seed and a number taken from the item. App icons use the
 * row's iconHash, which IconDrawer.loadActivityIcon fills in first. Shortcuts use sortOrder, and
 * AppInfo uses its rank. A 0 for apps falls back to the grey_600 colour.
 */
package dralalio.launcher.icon

import android.content.Context
import androidx.core.content.ContextCompat
import android.content.pm.LauncherActivityInfo
import android.graphics.drawable.Drawable

import shared.AppInfo
import app.purchase.AppShortcut
import app.purchase.ColorHelper
import shared.DefaultIconPackInfo
import shared.DotsColorPicker
import shared.ResourceIconDrawable

import dralalio.launcher.R
import dralalio.launcher.shortcut.ShortcutInfo2

class DotsIconProvider(context: Context) : CustomIconProvider(
    context, context.resources, "~dots~", DefaultIconPackInfo.create(), null, null,
    null, 1.0f
), ShortcutIconProvider {
    private val dotsSeed = ColorHelper.withAlpha(-1, 84)

    private fun createDotsDrawable(colorIndex: Int): Drawable {
        val i = DotsColorPicker.pick(dotsSeed, colorIndex)
        return ResourceIconDrawable(context, i)
    }

    override fun getIconDrawable(aActivityInfo: LauncherActivityInfo, appShortcut: AppShortcut): Drawable? {
        val columnIndex = appShortcut.columnIndex
        val color = if (columnIndex == 0) ContextCompat.getColor(context, R.color.grey_600) else columnIndex
        return createDotsDrawable(color)
    }

    override fun loadIcon(shortcut: ShortcutInfo2): Drawable {
        val i = shortcut.sortOrder
        // A sortOrder of 0 becomes null, so the elvis falls through to flags. For example,
        // sortOrder 0 with flags 5 picks with 5, while sortOrder 3 picks with 3.
        val nonZeroOrder = if (i == 0) null else i
        return createDotsDrawable(nonZeroOrder ?: shortcut.flags)
    }

    fun loadDotsIcon(appInfo: AppInfo): Drawable {
        val i = appInfo.rank
        val color = if (i == 0) ContextCompat.getColor(context, R.color.grey_600) else i
        return createDotsDrawable(color)
    }

    companion object
}

/** The app row's stored dominant icon colour (0 when none is stored yet). */
private val AppShortcut.columnIndex: Int
    get() = iconHash

private val AppInfo.rank: Int
    get() = getRank()
