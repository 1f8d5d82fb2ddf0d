package app.purchase

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot

class TouchBoundsAction(launcher: LauncherRoot, item: ItemInfo) :
        BaseListItem(launcher, 26, item) {

    override fun onBind(holder: TileAdapter.TileViewHolder, button: View) {
        when (button.id) {
            // Other buttons fall through to the base handling.
            R.id.button_touch_bounds -> getLauncher().actionMenu.blacklist.removeItem(item)
            else -> super.onBind(holder, button)
        }
    }

    override fun onShow(holder: TileAdapter.TileViewHolder) {
        // Any other holder type throws IllegalArgumentException.
        require(holder is TileAdapter.SecondaryButtonViewHolder)

        val enabled = getLauncher().touchBoundsEnabled
        // GONE rather than INVISIBLE, so hidden controls take no space.
        holder.getButtonTouchBounds().visibility = if (enabled) View.VISIBLE else View.GONE
        holder.getIcon().visibility = if (enabled) View.VISIBLE else View.GONE

        super.onShow(holder)
    }
}

/**
 * The rows' delete buttons un-hide their apps (they leave the blacklist feed), so they are shown
 * while there are hidden apps.
 */
private val LauncherRoot.touchBoundsEnabled: Boolean
    get() = actionMenu.blacklist.isEnabled()
