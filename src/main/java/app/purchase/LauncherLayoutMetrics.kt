/*
 * Derives the home screen's vertical layout in pixels from the window height, system insets, the
 * theme's action bar size and dimension resources, and tells registered listeners when it changes.
 * updateInsets only stores insets and recomputes nothing, so updateLayout must run afterwards.
 * updateLayout takes the height and recomputes toolbar height, top padding, bottom padding and the
 * favourites top padding in that order, because each later value reads earlier ones. The
 * favourites padding is persisted as a ratio of the base padding, so a saved adjustment scales
 * with the layout. The remaining methods read these fields to place widgets, the scrollbar and
 * centred items.
 */
package app.purchase

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Point
import android.view.WindowInsets
import dralalio.launcher.R
import dralalio.launcher.util.SdkVersionFlags
import kotlin.math.roundToInt

class LauncherLayoutMetrics(
        private val context: Context,
        private val prefs: SharedPreferences
) {

    /**
     * Last insets accepted by updateInsets; until then it is null, and every inset getter returns
     * 0.
     */
    private var insets: WindowInsets? = null
    /**
     * Window height in px from the last updateLayout call; it is 0 before the first layout.
     */
    private var height: Int = 0
    private var scrollOffset: Int = 0
    private var favoritesTopPadding: Int = 0
    private var toolbarHeight: Int = 0
    private var topPadding: Int = 0
    private var bottomPadding: Int = 0

    /**
     * Each listener is called in registration order at the end of every updateLayout.
     */
    private val listeners = mutableListOf<LayoutListener>()

    /**
     * Pixels per dp, read once at construction; every dp constant below is multiplied by it.
     */
    @get:JvmName("densityValue") val density: Float

    init {
        density = Companion.getDensity(context)
        Companion.getScaledDensity(context)
        context.resources.getDimensionPixelSize(R.dimen.toolbar_box_margin_vertical)
    }

    private fun computeBottomPadding(): Int =
            context.run { resources.getDimensionPixelSize(R.dimen.bottom_padding) }

    private fun computeActionBarSize(): Int {
        // The theme's actionBarSize in px, or 0 if it is unset; the TypedArray is recycled before
        // returning, as the framework requires.
        val styledAttributes = context.theme.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))
        val size = styledAttributes.getDimension(0, 0f).toInt()
        styledAttributes.recycle()
        return size
    }

    private fun getContentHeightBelowToolbar(): Int {
        return getContentHeight() - toolbarHeight
    }

    private fun computeTopPadding(): Int {
        // Example: content 2000 px at density 2 gives (2000 - 1000 + 400) / 2 = 700; the result is
        // never less than the toolbar height.
        return ((getContentHeight() - 500 * density + getContentHeight() * 0.2f) / 2f).roundToInt()
                .coerceAtLeast(toolbarHeight)
    }

    fun getToolbarHeight(): Int {
        return toolbarHeight
    }

    /**
     * Centers an item of the given size on [left], keeping it below the toolbar and above the bottom inset.
     */
    fun computeCenteredTop(left: Int, size: Int): Int {
        // Both bounds are y positions: the item may not start above the toolbar's bottom, nor end
        // below the bottom inset.
        val paddingLeft = getTopInset() + toolbarHeight
        val paddingRight = height - getBottomInset()
        val targetLeft = (getTopInset() + topPadding).coerceAtLeast(paddingLeft)

        // Example with top inset 50, toolbar 150, topPadding 300, height 2000, bottom inset 100:
        // bounds are 200..1900 and the preferred minimum is 350. left 1000 with size 400 gives
        // 800. left 300 gives 100, which is below 350, so the anchor 300 is used instead, held at
        // 200 or more.
        val left2 = (left - (size / 2f).toInt())
                .takeIf { it >= targetLeft } ?: targetLeft.coerceAtMost(left).coerceAtLeast(paddingLeft)
        // An item that would pass the visible bottom is pushed up to end there, but never above
        // the toolbar bound, so an item taller than the space still overflows downward.
        return left2.takeIf { it + size <= paddingRight } ?: (paddingRight - size).coerceAtLeast(paddingLeft)
    }

    fun getScrollOffset(): Int {
        return scrollOffset
    }

    fun getMaxBottomInset(): Int {
        return Math.max(
                getBottomInset(),
                getBottomGestureInset()
        )
    }
    
    fun getTopInset(): Int {
        return insets?.systemWindowInsetTop ?: 0
    }
    
    fun getExpandedTopPadding(): Int {
        // Top padding enlarged by 10% and truncated: 700 becomes 770.
        return (topPadding * 1.1f).toInt()
    }
    
    fun getHeight(): Int {
        return height
    }
    
    fun getGestureTopInset(): Int {
        // Gesture insets are only read on API 29 and later; earlier releases report 0.
        return if (SdkVersionFlags.isAtLeastApi29) {
            insets?.systemGestureInsets?.top ?: 0
        } else {
            0
        }
    }

    fun getMinSizePixels(info: AppWidgetProviderInfo): Point {
        // Widget minimum sizes are in dp; multiplying by density and truncating gives px, e.g. 40
        // dp at density 2.75 is 110.
        return Point(
                (info.minWidth * density).toInt(),
                (density * info.minHeight).toInt())
    }

    /**
     * Fixed mode pins the widget at the top padding below the status bar and ignores top and
     * bottom. Otherwise the widget is centred between the expanded top padding and the bottom
     * padding, raised to at least top. If it would then pass bottom, it starts at bottom -
     * desiredHeight, but not above top. E.g. expanded 770, height 2000, bottom padding 100,
     * desired 400: (770 + 1500) / 2 = 1135.
     */
    fun computeWidgetTop(top: Int, bottom: Int, desiredHeight: Int): Int {
        return if (FeatureFlags.layout.isFixedCellTop()) {
            topPadding + getTopInset()
        } else {
            ((getExpandedTopPadding() + (height - bottomPadding - desiredHeight)) / 2)
                    .coerceAtLeast(top)
                    .takeIf { it + desiredHeight <= bottom } ?: top.coerceAtLeast(bottom - desiredHeight)
        }

    }

    fun computeInitialWidgetHeight(minHeight: Int): Int {
        // Example with a 100 px cell: minHeight 150 becomes 200, while minHeight 80 is raised to
        // at least widget_min_initial_height.
        val defaultHeight = context.resources.getDimensionPixelSize(R.dimen.widget_virtual_cell_height)
        return if (minHeight > defaultHeight) {
            // Widgets taller than one virtual cell get at least two
            minHeight.coerceAtLeast(defaultHeight * 2)
        } else {
            minHeight.coerceAtLeast(
                    context.resources.getDimensionPixelSize(R.dimen.widget_min_initial_height))
        }
    }

    /** Height of one row of the home grid (one virtual widget cell), px. */
    private fun rowHeight(): Int =
            context.resources.getDimensionPixelSize(R.dimen.widget_virtual_cell_height)

    /**
     * The clock tile's height in grid rows: the top padding above the favourites, rounded to whole
     * rows (HomeScreen hands a swapped-in widget's rows over from it).
     */
    val clockRows: Int
        get() = (favoritesTopPadding.toFloat() / rowHeight()).roundToInt()

    fun heightForRows(rows: Int): Int = rows * rowHeight()

    fun getBaseFavoritesTopPadding(): Int {
        // Clamped into the favourites_top_padding_min..max range; this base is what the saved
        // ratio multiplies.
        return topPadding.coerceIn(
                context.resources.getDimensionPixelSize(R.dimen.favorites_top_padding_min),
                context.resources.getDimensionPixelSize(R.dimen.favorites_top_padding_max))
    }

    fun removeListener(listener: LayoutListener) {
        listeners.remove(listener)
    }

    fun getVisibleBottom(): Int {
        return height - getBottomInset()
    }

    /**
     * Stores the new insets and returns whether they differ from the previous ones.
     */
    fun updateInsets(windowInsets: WindowInsets): Boolean {
        // API 28 and later compare the whole WindowInsets. Older releases compare only top and
        // bottom, so a left or right change alone returns false there and is not stored. The first
        // call always stores, since null never equals the new values.
        if (SdkVersionFlags.isAtLeastApi28) {
            if (windowInsets == insets) {
                return false
            }
        } else if (windowInsets.systemWindowInsetTop == insets?.systemWindowInsetTop &&
                windowInsets.systemWindowInsetBottom == insets?.systemWindowInsetBottom) {
            return false
        }
        
        insets = windowInsets
        return true
    }

    fun setScrollOffset(offset: Int) {
        scrollOffset = offset
    }

    fun computeScrollbarLength(positionFraction: Int): Int {
        // Height below the toolbar, floored at 0 so the clamp range below stays valid.
        val scrollableHeight = (getContentHeight() - toolbarHeight).coerceAtLeast(0)
        val scrollOffsetY = positionFraction * context.resources.getDimension(R.dimen.scrollbar_section_size)
        // Example: 3 sections of 40 px give 120, which is raised to half of an 800 px scrollable
        // height, 400; the cap is the full 800.
        return scrollOffsetY.toInt().coerceIn((scrollableHeight / 2f).toInt(), scrollableHeight)
    }

    fun getBottomInset() = insets?.systemWindowInsetBottom ?: 0

    fun computeToolbarTotal(): Int {
        return computeActionBarSize() + context.run { resources.getDimension(R.dimen.toolbar_padding_size) }.toInt()
    }

    fun getTopPadding() = topPadding

    fun getFavoritesTopPadding() = favoritesTopPadding

    fun getWidgetPaddingTotal(): Int {
        return context.resources.getDimensionPixelSize(R.dimen.widget_padding) * 2
    }

    /**
     * Height below the toolbar, kept between 80 and 500 dp; at density 2 that is 160..1000 px.
     */
    fun getClampedContentHeight(): Int {
        return getContentHeightBelowToolbar().coerceIn(
                (80 * density).toInt(),
                (500 * density).toInt())
    }

    fun setFavoritesTopPadding(padding: Int) {
        favoritesTopPadding = padding
    }

    fun addListener(listener: LayoutListener, notify: Boolean) {
        listeners.add(listener)
        if (notify) {
            // With notify, the new listener gets the current metrics at once instead of waiting
            // for the next updateLayout.
            listener.onLayoutChanged(this)
        }
    }

    fun getToolbarBottom(): Int {
        return toolbarHeight + getTopInset()
    }

    /**
     * Display density scale factor
     */
    fun getDensity() = density

    /**
     * The space kept free below the home list (the bottom_padding dimension once laid out).
     */
    fun getBottomPadding(): Int = bottomPadding

    /**
     * The letter scrollbar's track length for [sectionCount] sections: one scrollbar section each,
     * kept between half and all of the height below the toolbar.
     */
    fun computeHeightMinusToolbar(sectionCount: Int): Int = computeScrollbarLength(sectionCount)

    /**
     * The top of a scrollbar track of [height], centred between [min] and [max] and kept below the
     * toolbar and above the bottom inset.
     */
    fun computeScrollbarOffset(min: Int, max: Int, height: Int): Int =
            computeCenteredTop(min + (max - min) / 2, height)

    /**
     * The left and right system insets together (the width the screen edges take from content).
     */
    val horizontalInset: Int
        get() = (insets?.systemWindowInsetLeft ?: 0) + (insets?.systemWindowInsetRight ?: 0)
    
    fun clampFavoritesTopPadding(padding: Int): Int {
        // The maximum is capped at the space between the insets, and the minimum at that maximum,
        // so coerceIn never gets an empty range, even on short screens.
        val higherLimit = context.resources.getDimensionPixelSize(R.dimen.favorites_custom_top_padding_max)
                .coerceAtMost(height - getMaxBottomInset() - getTopInset())
        val lowerLimit = context.resources.getDimensionPixelSize(R.dimen.favorites_custom_top_padding_min)
                .coerceAtMost(higherLimit)
        return padding.coerceIn(lowerLimit, higherLimit)
    }

    fun savePadding() {
        // Stored as a ratio of the base padding so updateLayout can rescale it; e.g. 600 over a
        // base of 500 saves 1.2.
        val paddingPercentage = (favoritesTopPadding.toFloat()) / getBaseFavoritesTopPadding()
        val editor = prefs.edit()
        editor.putFloat("dralalio.launcher.key.FAVORITES_TOP_PADDING_PERCENTAGE", paddingPercentage)
        editor.apply()
    }

    fun getContentHeight(): Int {
        // Window height minus the top and bottom system window insets; gesture insets are not
        // subtracted.
        return height - getTopInset() - getBottomInset()
    }

    fun getBottomGestureInset(): Int {
        return if (SdkVersionFlags.isAtLeastApi29) {
            insets?.systemGestureInsets?.bottom ?: 0
        } else {
            0
        }
    }

    fun updateLayout(width: Int) {
        // The argument becomes the height used by every vertical calculation.
        height = width
        // Order matters: computeTopPadding reads toolbarHeight, and the favourites padding reads
        // topPadding through getBaseFavoritesTopPadding.
        toolbarHeight = computeActionBarSize()
        topPadding = computeTopPadding()
        bottomPadding = computeBottomPadding()
        // Restores the saved ratio and clamps it to the current screen. With no saved value the
        // ratio is 1, which gives the base padding. E.g. ratio 1.2 on a base of 500 gives 600.
        favoritesTopPadding = clampFavoritesTopPadding(
                (getBaseFavoritesTopPadding()
                        * prefs.getFloat("dralalio.launcher.key.FAVORITES_TOP_PADDING_PERCENTAGE", 1f)).roundToInt())

        // Iterate over a copy so listeners may unregister themselves
        ArrayList(listeners).forEach { it.onLayoutChanged(this) }
    }

    interface LayoutListener {
        fun onLayoutChanged(launcherLayoutMetrics: LauncherLayoutMetrics)
    }

    companion object {
        fun getScaledDensity(context: Context): Float {
            // Density multiplied by the user's font scale setting.
            return context.resources.displayMetrics.scaledDensity
        }

        fun getDensity(context: Context): Float {
            return context.resources.displayMetrics.density
        }
    }
}
