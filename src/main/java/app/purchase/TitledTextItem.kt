/*
 * A list tile that shows an optional title and message, each taken from a string resource unless
 * text is passed directly. A resource id of 0 gives null, and a null or empty text hides its view.
 * Equality needs base equality plus an equal title and message, and key matching reuses that
 * equality.
 */
package app.purchase

import android.view.View
import android.widget.TextView
import dralalio.launcher.core.LauncherRoot

class TitledTextItem(
  launcher: LauncherRoot,
  titleRes: Int = 0,
  messageRes: Int = 0,
  private val title: CharSequence? = titleRes.takeIf { it != 0 }?.let { launcher.context.getString(it) },
  private val message: CharSequence? = messageRes.takeIf { it != 0 }?.let { launcher.context.getString(it) }
) : StatefulItem(launcher, 27, 25769803781L) {

  private val titleText: CharSequence?
    get() = title

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is TitledTextItem) return false
    if (!super.equals(other)) return false
    return title == other.title && message == other.message
  }

  override fun hashCode(): Int {
    // Hashes the title only; items that are equal share a title, so this stays consistent with
    // equals, and a null title hashes to 0.
    return titleText.hashCode()
  }

  override fun onShow(holder: TileAdapter.TileViewHolder) {
    // Only headline holders are accepted; any other holder throws IllegalArgumentException.
    require(holder is TileAdapter.HeadlineTileViewHolder)
    holder.headerText.let { textView ->
      title?.takeIf { !it.isNullOrEmpty() }
          ?.let {
            with(textView) {
              visibility = View.VISIBLE
              text = it
            }
          }
          ?: run { textView.visibility = View.GONE }
    }
    holder.contentText.let { textView ->
      message?.takeIf { !it.isNullOrEmpty() }
          ?.let {
            with(textView) {
              visibility = View.VISIBLE
              text = it
            }
          }
          ?: run { textView.visibility = View.GONE }
    }
  }

  override fun hasSameKey(other: StatefulItem): Boolean {
    // Keys match only on full equality, so a changed title or message counts as a different item.
    return equals(other)
  }
}

private val TileAdapter.HeaderTileViewHolder.headerText: TextView
  get() = getHeaderText()

private val TileAdapter.HeadlineTileViewHolder.contentText: TextView
  get() = getBodyText()
