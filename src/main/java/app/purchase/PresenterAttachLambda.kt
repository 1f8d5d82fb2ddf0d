package app.purchase

import android.view.View

/**
 * Arity 2 matches the view and button item arguments.
 */
object PresenterAttachLambda : Lambda<Unit>(2), Function2<View, ButtonListPresenter.ButtonItem, Unit> {
    /**
     * Forwards the clicked view to the item's own onClick handler.
     */
    override fun invoke(view: View, item: ButtonListPresenter.ButtonItem) {
        item.onClick(view)
    }
}
