package dralalio.launcher.icon

import app.purchase.ItemInfo
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogSheet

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
    val info: ItemInfo
) : (DialogSheet.Builder) -> Unit {
    override fun invoke(builder: DialogSheet.Builder) {
        builder.setTitleRes(R.string.icon_pack_dots)
        builder.addEnableToggle()
        // The binder and every callback below hold this dialog, so they reach factory,
        // dotsProvider, pack and info through it.
        val binder = PreviewDialogBinder(this@IconPackDialog)
        builder.setNegativeButton(R.layout.dialog_content_dots_icon_pack, binder)
        builder.addMessage(R.string.icon_pack_dots_summary)
        // The host state decides which row appears: the apply action or the pack status, never
        // both.
        if (factory.host.setImageAsync().onBoundsChanged().rank) {
            builder.setProBadge(R.string.icon_pack_apply, onClick = PreviewDialogCallback(this@IconPackDialog))
        } else {
            builder.addPackStatus(factory.host.setImageAsync())
        }
        builder.setCancelButton(OpenPickerAction(this@IconPackDialog))
    }
}
