/*
 * Fills a selection dialog builder with a title, message and icon about getting more icon packs,
 * and a positive button whose press calls IconPackStoreOpener.
 */
package dralalio.launcher.icon

import dralalio.launcher.R
import dralalio.launcher.dialog.SimpleSelectionItem
import dralalio.launcher.icon.IconPackManager.IconPackStoreOpener

internal object GetMoreIconPacksAction : Function1<SimpleSelectionItem.DialogBuilder, Unit> {
    override fun invoke(p1: SimpleSelectionItem.DialogBuilder) {
        p1.apply {
            setTitleRes(R.string.dialog_title_get_more_icon_packs)
            setMessageRes(R.string.dialog_no_icon_pack_text)
            setPositiveButton(R.string.dialog_no_icon_pack_positive, positiveListener = IconPackStoreOpener::invoke)
            setIconRes(R.drawable.ic_get_app_24dp)
        }
    }
}
