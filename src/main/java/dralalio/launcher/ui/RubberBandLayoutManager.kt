/*
 * Vertical list layout manager that hands scroll distance the list cannot absorb to a
 * RubberBandLayout as an overscroll offset, then springs the offset back to zero once scrolling
 * goes idle. The unabsorbed remainder is kept in pendingOverscroll between calls. The optional
 * listener hears when overscroll starts, with its side, and when it ends.
 */
package dralalio.launcher.ui

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class RubberBandLayoutManager(context: Context, private val rubberBandLayout: RubberBandLayout) :
    LinearLayoutManager(context, VERTICAL, false) {

    private var pendingOverscroll = 0
    private var overscrollListener: OverscrollListener? = null

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val scrolledDistance: Int
        // Taken only when a remainder is pending and the layout's overscroll is nonzero with the
        // opposite sign; the whole dy then goes to the layout and the list scrolls by 0.
        if (pendingOverscroll != 0 && rubberBandLayout.overscroll != 0f && (pendingOverscroll >= 0 ||
                        !(rubberBandLayout.overscroll < 0f))
                && (pendingOverscroll <= 0 || !(rubberBandLayout.overscroll >= 0f))) {
            rubberBandLayout.overscroll = dy.toFloat()
            scrolledDistance = super.scrollVerticallyBy(0, recycler, state)
        } else {
            scrolledDistance = super.scrollVerticallyBy(dy, recycler, state)
            // For example, dy = 30 with only 10 scrollable gives a remainder of 20, so the
            // listener gets onOverscroll(false), while the layout receives the full 30.
            val overscroll = dy - scrolledDistance
            pendingOverscroll = overscroll
            if (overscroll != 0) {
                overscrollListener?.onOverscroll(overscroll < 0)
                rubberBandLayout.overscroll = dy.toFloat()
            }
        }
        return scrolledDistance
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)

        // State 0 is RecyclerView's idle state, so any leftover overscroll is cleared and animated
        // back to 0.
        if (state == 0 && pendingOverscroll != 0) {
            pendingOverscroll = 0
            overscrollListener?.onOverscrollEnd()
            rubberBandLayout.animateOverscroll(0f)
        }
    }

    override fun supportsPredictiveItemAnimations(): Boolean {
        return false
    }

    fun setOverscrollListener(listener: OverscrollListener?) {
        overscrollListener = listener
    }

    interface OverscrollListener {
        fun onOverscroll(top: Boolean)
        fun onOverscrollEnd()
    }
}
