/*
 * Hosts one launcher widget's view inside a list tile's FrameLayout and keeps it matched to the
 * item the tile is given. setItem records the item, but no view is bound until the posted
 * first-layout callback runs. After that, setItem and refresh rebind through bindItem. Each bind
 * swaps out the previously attached view.
 */
package dralalio.launcher.widget

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.purchase.ErrorLogger
import app.purchase.TileAdapter
import app.purchase.HomeCallbacks
import dralalio.launcher.core.LauncherRoot

class AnchoredWidget(
    root: LauncherRoot,
    owner: HomeCallbacks,
    view: View
) :
    TileAdapter.TileViewHolder(root, owner, view) {

    private var laidOut: Boolean = false
    /**
     * Last resize mode passed in; null until the first setItem, which forces a full size update.
     */
    private var lastIndex: Int? = null
    private var currentItem: LauncherWidgetItem? = null
    private var attachedView: ItemView? = null

    init {
        // Binding is deferred until the view has been laid out once
        view.post {
            // Guards the one-time bind so it runs only once after the first layout.
            if (laidOut) {
                return@post
            }
            laidOut = true
            currentItem?.let {
                bindItem(it)
            }
        }
    }

    override fun isSwipeEnabled(): Boolean {
        return true
    }

    private fun bindItem(item: LauncherWidgetItem) {
        val wip = attachedView
        if (wip != null) {
            (itemView as FrameLayout).removeView(wip)
        }
        val nev = host.widgets2.createWidgetView(item, this)
        if (nev != null) {
            if (laidOut) {
                item.updateSize(itemView, nev, true)
            }
            (nev.parent as? ViewGroup)?.removeView(nev)
            try {
                (itemView as ViewGroup).addView(nev)
            } catch (e: Exception) {
                ErrorLogger.reportError(e)
            }
        }
        // Stored even when null, so the next bind has nothing to remove.
        attachedView = nev
    }

    fun setItem(item: LauncherWidgetItem) {
        val old = currentItem
        // Rebind only when the key changes; the same key keeps the attached view.
        // The key is the app's package, so another widget of the same app is told by its widget id.
        if (old?.getKey() != item.getKey() || old?.getWidgetId() != item.getWidgetId()) {
            currentItem = item
            if (laidOut) {
                bindItem(item)
            }
        }
        if (laidOut) {
            val view = attachedView
            if (view != null) {
                // The force flag is true on the first call or when the resize mode changes, e.g.
                // from 1 to 2, and false when the mode repeats.
                item.updateSize(itemView, view, lastIndex == null || item.getResizeMode() != lastIndex)
            }
        }
        if (lastIndex == null || lastIndex != item.getResizeMode()) {
            lastIndex = item.getResizeMode()
        }
    }

    fun refresh() {
        // Before first layout the posted callback will bind currentItem, so an early refresh does
        // nothing.
        if (!laidOut) {
            return
        }
        currentItem?.let {
            bindItem(it)
        }
    }

    override fun toString(): String {
        return "Gg7uyxipRf0qbHwLZ5VWdw(Og7uyxipWvopdA=$currentItem)"
    }
}
