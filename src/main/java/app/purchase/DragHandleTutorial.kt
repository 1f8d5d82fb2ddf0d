/*
 * Animates a list row as a drag-handle tutorial: tapping its touch-bounds button bounces the row
 * down on a spring and shows a tutorial toast, while any other tap shows an edit-mode hint only
 * when the row's app holds zero or one item. The shared spring always returns the row to offset 0.
 */
package app.purchase

import android.view.View
import android.view.ViewConfiguration
import android.widget.Toast
import androidx.dynamicanimation.animation.SpringAnimation
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.scrollbar.ScrollSection

open class DragHandleTutorial(
        root: LauncherRoot, id: Int, info: AppInfo, timestamp: Long,
        section: ScrollSection, val showHandles: Boolean
) : BaseListItem(root, id, info, timestamp, section) {
    /**
     * Damping 0.5 is below 1, so the row overshoots and wobbles before resting at 0.
     */
    private val spring = SpringForce(0f).apply {
        dampingRatio = 0.5f
        stiffness = 150f
    }

    override fun onTap(holder: TileAdapter.TileViewHolder, view: View) {
        if (view.id == R.id.button_touch_bounds) {
            showDragHandleTutorial(holder)

        } else if (item.itemCount == 0 || item.itemCount == 1) {
            Toast.makeText(context, context.getString(R.string.edit_mode_tap_explanation), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Rows that differ only in showHandles count as different items.
     */
    override fun isSameItem(other: StatefulItem): Boolean {
        return super.isSameItem(other)
                && other is DragHandleTutorial
                && other.showHandles == showHandles
    }

    protected fun showDragHandleTutorial(holder: TileAdapter.TileViewHolder) {
        SpringAnimation(holder.itemView, ViewProperties.TRANSLATION_Y).apply {
            setSpring(spring)
            // Ten times the device's minimum fling velocity, positive, so the row first moves
            // down.
            setStartVelocity(ViewConfiguration.get(launcher.context).scaledMinimumFlingVelocity * 10f)
            // Keeps the bouncing row from rising above its resting offset.
            setMinValue(0f)
            start()
        }
        Toast.makeText(context, R.string.tutorial_drag_handle, Toast.LENGTH_SHORT).show()
    }

    companion object
}

/** The number of items the row's app holds. */
private val AppInfo.itemCount: Int
    get() = getItemCount()
