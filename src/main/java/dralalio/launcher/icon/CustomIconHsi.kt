/*
 * Shows one icon resource as a tile with a word-split label. Binding registers the resource with
 * the icon loader. Showing sets the label at once, keeps the icon if the holder already has the
 * loader's cached drawable, and otherwise loads it in a coroutine whose job goes to the holder.
 */
package dralalio.launcher.icon

import android.view.View
import app.purchase.IconTileHolder
import app.purchase.StatefulItem
import app.purchase.TileAdapter
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.WordSplitter
import java.lang.ref.WeakReference
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CustomIconHsi(
    ln: LauncherRoot,
    private val iconLoader: IconLoader,
    val iconItem: IconResource
) : StatefulItem(ln, 15) {
    /**
     * The name is split on first access only and then reused on every later show.
     */
    private val label = LauncherUtil.lazyNone {
        WordSplitter.toWords(iconItem.entryName, false)
    }

    private val labelText
        get() = label.value

    override fun onBind(holder: TileAdapter.TileViewHolder, view: View) {
        super.onBind(holder, view)
        iconLoader.addEntry(iconItem)
    }

    override fun onShow(holder: TileAdapter.TileViewHolder) {
        require(holder is IconTileHolder)
        val drawable = iconLoader.getDrawable(iconItem.resourceId)
        holder.labelView.text = labelText
        if (holder.hasIcon(drawable)) {
            return
        }
        // The holder is held weakly so the pending load does not keep it reachable; if it has been
        // collected, the result is dropped.
        val ref = WeakReference(holder)
        holder.setJob(
            launcher.launch {
                val drawable = iconLoader.loadDrawable(iconItem.resourceId)
                // A null result or a cancelled job leaves the icon unchanged.
                if (drawable != null && isActive) {
                    ref.get()?.setIcon(drawable)
                }
            }
        )
    }
}
