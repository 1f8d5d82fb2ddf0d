/*
 * Builds a sheet dialog on a fixed recycler layout with a vertical LinearLayoutManager. It shows
 * or hides the header title and pro badge, and toggles the header view's selected state as the
 * list scrolls away from its top. Subclasses supply the adapter.
 */
package dralalio.launcher.dialog

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import androidx.core.view.isVisible

open class RecyclerSheetDialog<Model : SelectionItem>(
        cb: DialogHost,
        model: Model,
        title: CharSequence, showProBadge: Boolean = false) : SheetDialog<Model>(cb, model, R.layout.dialog_sheet_recycler_view) {
    protected val headerTextView = this.sheet.findViewById<TextView>(R.id.header_text_view)
    protected val recyclerView = sheet.findViewById<RecyclerView>(R.id.recycler_view)
    private val headerView = sheet.findViewById<View>(R.id.header_view)
    /**
     * A nullable lookup, so layouts without a pro_badge view simply skip the badge.
     */
    private val proBadgeView = this.sheet.findViewById<View?>(R.id.pro_badge)

    override fun shouldAdjustInsets(): Boolean = false

    override val insetTarget: View
        get() = recyclerView

    constructor(
            cb: DialogHost,
            model: Model,
            resId: Int = 0,
            showProBadge: Boolean = false) : this(cb, model, if (resId != 0) cb.ui.getString(resId) else "", showProBadge)

    init {
        val bb = sheet.findViewById<TextView>(R.id.bottom_button)
        recyclerView.layoutManager = LinearLayoutManager(this.ui)
        if (title.isNotEmpty()) {
            headerTextView.visibility = View.VISIBLE
            headerTextView.text = title
        } else {
            headerTextView.visibility = View.GONE
        }
        if (headerView != null) {
            // Registered only when the layout has a header view, since the scroll listener changes
            // nothing else.
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx : Int, dy : Int) {
                    updateHeaderSelection()
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                }
            })
        }
        proBadgeView?.isVisible = showProBadge
    }

    private fun updateHeaderSelection() {
        // canScrollVertically(-1) is true once the list has moved down from the top. After
        // scrolling one row the header becomes selected; back at the top it is deselected.
        headerView?.isSelected = recyclerView.canScrollVertically(-1)
    }
}
