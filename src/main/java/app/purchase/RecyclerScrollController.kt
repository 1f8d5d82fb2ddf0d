/*
 * Configures the launcher's main RecyclerView and keeps it in step with its letter scrollbar,
 * search toolbar and swipe handling. Construction attaches the host's item adapter and
 * drag-and-drop touch helper, sizes the view pools and sets up edge effects. It also creates a
 * ScrollbarController that holds a reference back to this object, then starts in list mode.
 * setGridMode switches between a grid layout manager and a rubber-band list layout manager, turns
 * the scrollbar on or off and recomputes padding; setPadding also feeds into that padding. release
 * detaches the adapter and the touch helper.
 */
package app.purchase

import android.annotation.SuppressLint
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import android.content.Context
import android.view.MotionEvent
import dralalio.launcher.util.SlideFadeItemAnimator
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.scrollbar.ScrollbarController
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.ui.RubberBandLayoutManager
import dralalio.launcher.ui.SearchBarController
import dralalio.launcher.util.SwipeGestureHandler

class RecyclerScrollController @SuppressLint("ClickableViewAccessibility") constructor(
    private val host: LauncherRoot,
    private val recyclerView: RecyclerView,
    private val scrollbarView: ScrollbarView,
    handle: ScrollbarHandle,
    private val toolbar: SearchBarController,
) {

    /**
     * Created once and reused; setAnimateItems attaches or clears this same instance.
     */
    private val itemAnimator = AnimatorWrapper(host.context)
    /**
     * Also registered as the overscroll listener of the rubber-band layout manager in list mode.
     */
    private val touchListener = SwipeGestureHandler(
        host.context,
        host.notificationCenter,
        scrollbarView,
        host.homeScreen,
        host.preferences
    )
    val scrollbarController: ScrollbarController
    private var gridMode = false
    private val itemTouchHelper: ItemTouchHelper

    /**
     * Set through setPadding; the top value only applies in list mode, the bottom value in both
     * modes.
     */
    private var topPadding: Int = 0
    private var bottomPadding: Int = 0

    companion object {}

    init {
        handle.scrollManager = host.scrollbar
        scrollbarController = ScrollbarController(
            host,
            scrollbarView,
            handle,
            recyclerView,
            this
        )

        recyclerView.adapter = host.homeScreen.itemAdapter
        itemTouchHelper = ItemTouchHelper(host.homeScreen.itemTouchHelper)
        itemTouchHelper.attachToRecyclerView(recyclerView)

        // Larger pools for the view types that repeat many times in the list
        recyclerView.recycledViewPool.setMaxRecycledViews(0, 40)
        recyclerView.recycledViewPool.setMaxRecycledViews(10, 40)
        recyclerView.recycledViewPool.setMaxRecycledViews(2, 1)
        recyclerView.recycledViewPool.setMaxRecycledViews(18, 1)
        recyclerView.recycledViewPool.setMaxRecycledViews(6, 1)
        recyclerView.recycledViewPool.setMaxRecycledViews(14, 1)
        // Tells RecyclerView that adapter content changes never alter its own size, so it skips
        // re-measuring itself.
        recyclerView.setHasFixedSize(true)
        recyclerView.setOnTouchListener(touchListener)
        setAnimateItems(true)
        recyclerView.edgeEffectFactory = scrollbarView.createEdgeEffectFactory()
        scrollbarView.scrollbar = scrollbarController

        // Starts in list mode, which also sets the layout manager and the initial padding.
        setGridMode(false)
    }

    /**
     * Whether the list takes scroll gestures; while false its touches are swallowed.
     */
    var isEnabled: Boolean = true

    /**
     * Keeps the letter scrollbar shown.
     */
    var isAlwaysVisible: Boolean = false
        set(value) {
            field = value
            // The false default is a field initializer and never calls this setter, so the
            // controller is only told when the property is assigned.
            scrollbarController.setAlwaysVisible(value)
        }

    init {
        recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            // Intercepting marks the gesture as owned by this listener, so child views never
            // receive it.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean = !isEnabled
        })
    }

    private fun updatePadding() {
        val r = host.context.resources
        val side = if (gridMode) r.getDimensionPixelOffset(R.dimen.toolbar_box_margin_horizontal) else 0
        val top = if (gridMode) {
            // Grid mode places content below the toolbar box plus a medium margin and ignores the
            // stored top padding.
            toolbar.toolbarBox.bottom + r.getDimensionPixelOffset(R.dimen.mediumMargin)
        } else {
            topPadding
        }
        recyclerView.setPadding(
            side,
            top,
            side,
            bottomPadding
        )
    }

    fun endAnimations() {
        itemAnimator.end()
    }

    fun setGridMode(grid: Boolean) {
        this.gridMode = grid
        recyclerView.apply {
            layoutManager = if (grid) {
                // Column count is the view width divided by the column width, e.g. 1080 px / 270
                // px gives 4; a zero width before layout gives 0, which is raised to 1.
                val width = width / host.context.resources.getDimension(R.dimen.icon_pack_grid_column_width)
                GridLayoutManager(host.context, width.toInt().coerceAtLeast(1))
            } else {
                RubberBandLayoutManager(host.context, scrollbarView).apply {
                    setOverscrollListener(touchListener)
                }
            }
        }
        // The letter scrollbar is only enabled in list mode.
        scrollbarView.scrollbarEnabled = !grid
        updatePadding()
    }

    fun setAnimateItems(animate: Boolean) {
        recyclerView.itemAnimator = if (animate) itemAnimator else null
    }

    fun setPadding(top: Int, bottom: Int) {
        this.topPadding = top
        this.bottomPadding = bottom
        updatePadding()
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    fun release() {
        recyclerView.adapter = null
        // Passing null detaches the helper's listeners from the list.
        itemTouchHelper.attachToRecyclerView(null)
    }

    fun setDisallowIntercept(disallow: Boolean) {
        recyclerView.requestDisallowInterceptTouchEvent(disallow)
    }

    fun handleRecyclerEvent(viewHolder: RecyclerView.ViewHolder) {
        try {
            itemTouchHelper.startDrag(viewHolder)
        } catch (e: Exception) {
            // Failures are reported with the context instead of propagating to the caller.
            AppUtils.reportError(e, host.context)
        }
    }

}

/**
 * The list's item animator: added rows fade in and slide up by a quarter of a scrollbar section.
 */
private fun SlideFadeItemAnimator.end() = endAnimations()

/**
 * For example, a 48 px section size gives a 12 px slide.
 */
private fun AnimatorWrapper(context: Context) =
    SlideFadeItemAnimator(context.resources.getDimension(R.dimen.scrollbar_section_size) / 4f)
