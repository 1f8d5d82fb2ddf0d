/*
 * Lists a ChoiceSheet's items in a recycler sheet with an optional icon. On removal it reports the
 * adapter's checked ids through onSelectionComplete, unless expanded is still true.
 */
package dralalio.launcher.dialog

import android.view.View
import android.widget.ImageView
import dralalio.launcher.R

class ImageItemSheetDialog<ItemId : Any>(
    cb: DialogHost,
    choiceSheet: ChoiceSheet<ItemId>
) : RecyclerSheetDialog<ChoiceSheet<ItemId>>(cb, choiceSheet, choiceSheet.title, choiceSheet.proBadge) {
    private val smallImageView = this.sheet.findViewById<ImageView>(R.id.small_image_view)
    /**
     * Starts from dismissable and is cleared by the first adapter callback; while it stays true,
     * removeViews skips onSelectionComplete.
     */
    private var expanded = choiceSheet.dismissable
    private val adapter = SheetItems<ItemId>(choiceSheet.items, {
        this.expanded = false
        // Multi-select sheets stay open after a pick, so more items can be checked.
        if (!choiceSheet.multiSelect) {
            this.dismissModel()
        }
    }, {
        this.dismissModel()
    }, this)

    init {
        val icon = choiceSheet.icon
        if (icon != null) {
            smallImageView.visibility = View.VISIBLE
            if (!choiceSheet.cancelable) {
                // Non-cancelable sheets drop the tint, so the icon is drawn in its own colours.
                this.smallImageView.imageTintList = null
            }
            this.smallImageView.setImageDrawable(icon)
        } else {
            smallImageView.visibility = View.GONE
        }
        this.recyclerView.adapter = adapter
    }

    override fun onSettled() {
        super.onSettled()
        // Footer items go to the adapter only after the sheet settles, and only when there are
        // some.
        if (!model.footerItems.isEmpty()) {
            adapter.setItems(model.footerItems)
        }
    }

    override fun removeViews() {
        super.removeViews()
        if (!this.expanded) {
            this.model.onSelectionComplete?.invoke(this.adapter.getCheckedIds())
        }
    }

}
