/*
 * A two-argument function object that calls the button item's onClick with the given view.
 */
package app.purchase

import android.view.View
import kotlin.jvm.internal.Lambda

object PresenterAttachLambda : Lambda<Unit>(2), Function2<View, ProLockedAdapter.ButtonItem, Unit> {
    override fun invoke(view: View, item: ProLockedAdapter.ButtonItem) {
        item.onClick(view)
    }
}
