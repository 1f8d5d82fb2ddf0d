package dralalio.launcher.icon

import common.AppInfo
import dralalio.launcher.R
import dralalio.launcher.dialog.SimpleSelectionItem

/**
 * Builds the dialog shown for the dots icon pack:
 *
 * 1. Title [R.string.icon_pack_dots] and the enable toggle.
 * 2. Content layout [R.layout.dialog_content_dots_icon_pack].
 * 3. Message [R.string.icon_pack_dots_summary].
 * 4. Either the apply action or the pack status, depending on the host state.
 * 5. The cancel action.
 */
internal class IconPackDialog(
    val factory: IconPackDialogFactory,
    val dotsProvider: DotsIconProvider,
    val pack: IconPackInfo,
    val info: AppInfo?
) : (SimpleSelectionItem.DialogBuilder) -> Unit {
    override fun invoke(builder: SimpleSelectionItem.DialogBuilder) {
        builder.setTitleRes(R.string.icon_pack_dots)
        builder.setDismissOnTouchEnabled()
        // The binder and every callback below hold this dialog, so they reach factory,
        // dotsProvider, pack and info through it.
        val binder = PreviewDialogBinder(this@IconPackDialog)
        builder.setNegativeButton(R.layout.dialog_content_dots_icon_pack, binder)
        builder.setMessageRes(R.string.icon_pack_dots_summary)
        // The purchase state decides which row appears: the apply action for pro users or the
        // purchase button, never both.
        if (factory.host.navigator.snapshot.isPro) {
            builder.setPositiveButton(R.string.icon_pack_apply, positiveListener = PreviewDialogCallback(this@IconPackDialog))
        } else {
            builder.addFeatureToggle(factory.host.navigator)
        }
        builder.setCancelButton(OpenPickerAction(this@IconPackDialog))
    }
}
