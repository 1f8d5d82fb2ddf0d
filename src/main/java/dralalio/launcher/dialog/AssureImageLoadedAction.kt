/*
 * Fetches a checkable item's icon through its loader, stores it on the item and fades it into the
 * view.
 */
package dralalio.launcher.dialog

import android.widget.ImageView
import dralalio.launcher.util.ViewUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.assureImageLoaded(
	item: SheetItems.CheckableItem<*>,
	imageView: ImageView,
) {
	item.icon = item.iconLoader?.invoke()
	// The drawable is not set if the scope was cancelled while the loader ran.
	if (isActive) {
		imageView.setImageDrawable(item.icon)
	}
	ViewUtils.fadeIn(imageView, 200L)
}
