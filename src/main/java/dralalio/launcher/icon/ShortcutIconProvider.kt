/*
 * The contract for producing a non-null Drawable icon for a given ShortcutInfo2.
 */
package dralalio.launcher.icon

import android.graphics.drawable.Drawable
import dralalio.launcher.shortcut.ShortcutInfo2

interface ShortcutIconProvider {
    fun loadIcon(shortcut: ShortcutInfo2): Drawable
}
