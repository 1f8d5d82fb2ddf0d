package dralalio.launcher.icon

import dralalio.launcher.R
import dralalio.launcher.dialog.ChoiceSheet

/**
 * Fills the icon pack choice sheet, either for the drawer-wide pack or,
 * with an icon target, for a single icon.
 */
internal class IconPackListBuilder(
    val factory: IconPackDialogFactory
) : (ChoiceSheet<IconPackInfo>.Builder) -> Unit {
    override fun invoke(builder: ChoiceSheet<IconPackInfo>.Builder) {
        // Title depends on target: drawer pick vs single-icon override.
        builder.setTitleRes(if (factory.iconTarget == null) R.string.pref_icon_pack else R.string.app_options_edit_icon)
        // Rows keep the order of factory.iconPacks. The title shows label, while packageName is
        // the key compared with "~more~" and the default package.
        factory.iconPacks.forEach { pack ->
            // The "more" row has no selection indicator.
            builder.addSelection(
                if (pack.packageName == "~more~") ChoiceSheet.SelectionType.NO_INDICATOR
                else ChoiceSheet.SelectionType.RADIO_BUTTON,
                pack,
                title = pack.label ?: "",
                icon = IconPackItemAction(pack, this@IconPackListBuilder, builder),
                // Only without an icon target is the current default pack pre-checked.
                initiallySelected = factory.iconTarget == null && pack.packageName == factory.defaultPackage
            )
        }
        // The handler reads factory state when a selection happens, not when the sheet is built.
        builder.onSelectionComplete(onComplete = IconPackSelectionHandler(this@IconPackListBuilder))
    }
}
