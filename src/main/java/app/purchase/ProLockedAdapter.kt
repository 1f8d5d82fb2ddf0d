/*
 * Shows a list of tiles of four kinds (a promotion with a live countdown, bullet points with a
 * badge icon, headlines and underlined buttons) ordered by each item's priority. Each item's
 * layout resource doubles as its view type, so createViewHolder maps that type back to the
 * matching holder, whose bind fills the row. Items are handed over in one go through submitItems,
 * and the base adapter compares old and new lists using the same-item and same-content hooks. The
 * shared context field supplies strings and drawables to every holder.
 */
package app.purchase

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import dralalio.launcher.R
import dralalio.launcher.core.LauncherScreen
import dralalio.launcher.util.SwitchCaseException
import java.text.DecimalFormat
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ProLockedAdapter(
    private val launcher: LauncherScreen,
) : BaseTileAdapter<ProLockedAdapter.AdapterItem>(AdapterItem::class.java) {

    /**
     * Used by the holders for string formatting and drawable lookup.
     */
    val context: Context = launcher.context

    /**
     * Sorting is by priority alone, and the final diff overrides route to the open hooks
     * isItemSame and isContentSame.
     */
    abstract class AdapterItem(
        private val priority: Int
    ) : TileSortCallback.Diffable<AdapterItem> {

        /** The layout of the row, which is also its view type. */
        final override val itemViewType: Int
            get() = layoutRes()

        final override fun areItemsTheSame(item: AdapterItem): Boolean = isItemSame(item)

        final override fun areContentsTheSame(item: AdapterItem): Boolean = isContentSame(item)

        abstract fun isContentSame(other: AdapterItem): Boolean

        @LayoutRes
        open fun layoutRes(): Int {
            return R.layout.purchase_tile_default
        }

        /**
         * Returns true for any pair, and no subclass here overrides it, so every item counts as
         * the same item and only isContentSame tells rows apart.
         */
        open fun isItemSame(other: AdapterItem): Boolean {
            return true
        }

        /**
         * Lower priority sorts first, e.g. priority 1 before 5; equal priorities compare as 0.
         */
        override fun compareTo(other: AdapterItem): Int {
            return priority.compareTo(other.priority)
        }
    }

    enum class TileBadge {
        BENEFIT,
        INFO,
        WIP
    }

    class PromotionItem(
        priority: Int,
        val title: CharSequence,
        val image: Drawable,
        val endsAt: Long,
    ) : AdapterItem(priority) {

        @LayoutRes
        override fun layoutRes(): Int {
            return R.layout.purchase_tile_promotion
        }

        /**
         * True for any other PromotionItem, so a change of title, image or end time alone is not
         * reported as a content change.
         */
        override fun isContentSame(other: AdapterItem): Boolean {
            return other is PromotionItem
        }
    }

    class BulletItem(
        priority: Int,
        val text: CharSequence,
        val badge: TileBadge,
    ) : AdapterItem(priority) {

        @LayoutRes
        override fun layoutRes(): Int {
            return R.layout.purchase_tile_bullet_point
        }

        override fun isContentSame(other: AdapterItem): Boolean {
            return other is BulletItem && other.text == this.text && other.badge == this.badge
        }
    }

    class HeadlineItem(
        priority: Int,
        val text: CharSequence
    ) : AdapterItem(priority) {

        @LayoutRes
        override fun layoutRes(): Int {
            return R.layout.purchase_tile_headline
        }

        override fun isContentSame(other: AdapterItem): Boolean {
            return other is HeadlineItem && other.text == this.text
        }
    }

    class ButtonItem(
        priority: Int,
        val text: CharSequence,
        val onClick: (View) -> Unit,
    ) : AdapterItem(priority) {

        @LayoutRes
        override fun layoutRes(): Int {
            return R.layout.purchase_tile_button
        }

        override fun isContentSame(other: AdapterItem): Boolean {
            return other is ButtonItem && other.text == this.text
        }
    }

    /**
     * Replaces the whole list; the base adapter's items collection takes it from here.
     */
    fun submitItems(items: List<AdapterItem>) {
        this.items.replaceAll(items)
    }

    /**
     * View types are layout resources from layoutRes(); an unrecognised one, including the default
     * tile layout, throws.
     */
    override fun createViewHolder(view: View, viewType: Int): TileViewHolder<out AdapterItem> = when (viewType) {
        R.layout.purchase_tile_button -> ButtonViewHolder(view)
        R.layout.purchase_tile_headline -> HeadlineViewHolder(view)
        R.layout.purchase_tile_bullet_point -> BulletViewHolder(view)
        R.layout.purchase_tile_promotion -> PromotionViewHolder(view)
        else -> throw SwitchCaseException(viewType)
    }

    inner class PromotionViewHolder(view: View) : TileViewHolder<PromotionItem>(view) {

        private val titleView : TextView = view.findViewById(R.id.promotion_title)
        private val imageView : ImageView = view.findViewById(R.id.promotion_image)
        private val subtitleView : TextView = view.findViewById(R.id.promotion_subtitle)

        /**
         * Holds the countdown of the currently bound item; it is cancelled before a new one
         * starts, so a rebound holder has one job writing its subtitle.
         */
        private var timerJob : Job? = null

        private fun startUpdateTimerTextJob(endsAt: Long) {
            timerJob?.cancel()
            timerJob = launcher.launch {
                // Counts down locally and re-reads the clock every 100 ticks
                while (true) {
                    // Reads the clock fresh on each outer pass and floors at zero, so a past end
                    // time shows zero at once.
                    var remainingSeconds = ((endsAt - System.currentTimeMillis()) / 1000L).coerceAtLeast(0L)
                    val max = 100

                    for (i in 0 until max) {
                        // The first tick shows the fresh value and the next 99 count down locally
                        // a second apart, so the clock is re-read about every 100 seconds to
                        // correct drift.
                        if (i > 0) remainingSeconds--

                        val df = DecimalFormat("00")
                        val s = remainingSeconds % 60
                        val m = remainingSeconds / 60 % 60
                        val h = remainingSeconds / 3600 % 24
                        val d = remainingSeconds / 86400

                        // Past three days the days get their own field, otherwise they fold into
                        // hours; e.g. 90061 s gives d=1, h=1, m=1, s=1 and shows "25:01:01", while
                        // 349261 s gives d=4 and shows "04:01:01:01".
                        val timeText = if (d > 3) "${df.format(d)}:${df.format(h)}:${df.format(m)}:${df.format(s)}" else "${df.format(d * 24 + h)}:${df.format(m)}:${df.format(s)}"

                        subtitleView.text = context.getString(R.string.purchase_pro_offer_ends_in, timeText)

                        // Ends the job once zero has been shown, so the final text stays at zero.
                        if (remainingSeconds == 0L) return@launch
                        delay(1000L)
                    }
                }
            }
        }

        override fun bind(item: PromotionItem) {
            titleView.text = item.title
            imageView.setImageDrawable(item.image)
            // Restarting here replaces any countdown left from the item this holder showed before.
            startUpdateTimerTextJob(item.endsAt)
        }
    }

    inner class BulletViewHolder(view: View) : TileViewHolder<BulletItem>(view) {

        private val titleView: TextView = view.findViewById(R.id.header_text_view)
        private val iconView: ImageView = view.findViewById(R.id.icon_image_view)

        @SuppressLint("SetTextI18n")
        override fun bind(item: BulletItem) {
            titleView.text = item.text
            // Each badge picks one icon; the else branch throws for a value outside the three
            // listed.
            iconView.setImageDrawable(ContextCompat.getDrawable(context, when(item.badge) {
                TileBadge.BENEFIT -> R.drawable.ic_check_circle_24dp
                TileBadge.INFO -> R.drawable.ic_info_24dp
                TileBadge.WIP -> R.drawable.ic_clock_24dp
                else -> throw SwitchCaseException(item.badge)
            }))
        }
    }

    inner class HeadlineViewHolder(view: View) : TileViewHolder<HeadlineItem>(view) {

        private val titleView: TextView = view.findViewById(R.id.header_text_view)

        @SuppressLint("SetTextI18n")
        override fun bind(item: HeadlineItem) {
            titleView.text = item.text
        }
    }

    inner class ButtonViewHolder(view: View) : TileViewHolder<ButtonItem>(view) {

        private val titleView: TextView = view.findViewById(R.id.header_text_view)

        init {
            val iconView: ImageView = view.findViewById(R.id.icon_image_view)
            // Set once per holder; the listener passes the clicked view to whichever item is bound
            // at click time.
            attachClickListener(this, itemView) { view, item -> item.onClick(view) }

            // Set in init rather than bind because the underline flag persists across rebinds.
            titleView.paintFlags = titleView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }

        @SuppressLint("SetTextI18n")
        override fun bind(item: ButtonItem) {
            titleView.text = item.text
        }
    }
}
