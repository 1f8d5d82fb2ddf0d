package app.purchase

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.scrollbar.ScrollSection

/**
 * The view type is 11 when altViewType is set, otherwise 10.
 */
class CheckedItem(
  root: LauncherRoot,
  appInfo: AppInfo,
  private val selectItems: SelectItemsBase,
  private var checked: Boolean,
  id: Long = AppItem.idOf(
    appInfo
  ),
  section: ScrollSection = appInfo.sortKey,
  altViewType: Boolean,
  draggable: Boolean
) : DragHandleTutorial(root, if (altViewType) 11 else 10, appInfo, id, section, draggable), CheckableItem {

  override fun bindCheckbox(holder: TileAdapter.CheckableTileViewHolder) {
    holder.getCheckBox().setChecked(isChecked)
  }

  override fun onTap(holder: TileAdapter.TileViewHolder, view: View) {
    // A tap inside the handle bounds shows the tutorial and leaves the check state alone.
    if (view.id == R.id.button_touch_bounds) {
      showDragHandleTutorial(holder)
    } else {
      controller().selectedSection(this)
      // The current state is reported as is; toggling is done elsewhere.
      selectItems.setSelected(item, isChecked)
    }
  }

  override fun isSameItem(other: StatefulItem): Boolean =
      super.isSameItem(other) && other is CheckedItem && other.isChecked == isChecked

  fun updateState() {
    // Items of view type 11 always end up checked.
    isChecked = !isChecked || viewType == 11
  }

  override fun onBindItem(holder: TileAdapter.TileViewHolder) {
    // Throws IllegalArgumentException for holders without a checkbox.
    require(holder is TileAdapter.CheckableTileViewHolder)
    super.onBindItem(holder)
    val itemView = holder.getContainerView()
    if (itemView != null) {
      // 0 is View.VISIBLE and 8 is View.GONE.
      itemView.visibility = if (showHandles) 0 else 8
    }
    bindCheckbox(holder)
  }

  override var isChecked: Boolean
    get() = checked
    set(value) {
      checked = value
    }
}

/** The home screen controller whose rows this row is among. */
private fun CheckedItem.controller(): HomeScreenController = root.homeScreen

/**
 * A checked row was tapped: every row of the same app toggles its check state (the app may stand
 * in the list more than once).
 */
private fun HomeScreenController.selectedSection(item: CheckedItem) = clearMatchingNotifications(item)

/** The row's drag handle (its touch bounds), when its layout has one. */
private fun TileAdapter.CheckableTileViewHolder.getContainerView(): View? =
  itemView.findViewById(R.id.button_touch_bounds)
