/*
 * Builds a header list item for one application. The label is loaded once and formatted for
 * display and for the alphabet scrollbar. Each time the item is shown, the title is set at once.
 * The icon is loaded on the IO dispatcher in a coroutine on the launcher scope, badged for
 * shortcutInfo's user, and then applied to the holder.
 */
package dralalio.launcher.shortcut

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.icon.IconRenderer
import dralalio.launcher.scrollbar.AlphabetScrollItem
import dralalio.launcher.scrollbar.ScrollSection
import app.purchase.LabelFormatter
import common.PackageUserFilter
import common.ShortcutPreviewViewHolder
import app.purchase.StatefulItem
import app.purchase.TileAdapter
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Header item showing an application's label and icon.
 */
class ShortcutPreviewHeaderHsi(
    launcher: LauncherRoot,
    private val packageManager: PackageManager,
    private val applicationInfo: ApplicationInfo,
    private val shortcutInfo: PackageUserFilter,
    labelFormatter: LabelFormatter,
    private val iconLoader: IconRenderer,
) : StatefulItem(launcher, 24) {

    private val label: CharSequence = applicationInfo.loadLabel(packageManager)

    val displayLabel: String = labelFormatter.format(label)

    override fun onShow(holder: TileAdapter.TileViewHolder) {
        holder as ShortcutPreviewViewHolder
        // Held weakly so the pending icon load does not keep the view holder alive; if it is
        // collected, the icon is dropped.
        val holderRef = WeakReference(holder)
        holder.titleView.text = label

        holder.iconJob = launcher.launch {
            val icon = withContext(Dispatchers.IO) {
                iconLoader.createBadgedDrawable(applicationInfo.loadIcon(packageManager),
                    shortcutInfo.user)
            }
            // Skips applying the icon if the coroutine was cancelled while loading.
            if (isActive) holderRef.get()?.setIcon(icon)
        }
    }

    /**
     * Initialized in declaration order after displayLabel, so the section is built from the
     * already formatted label.
     */
    private val scrollbarItem: ScrollSection = AlphabetScrollItem(displayLabel)

    override fun defaultScrollbar() = scrollbarItem
}
