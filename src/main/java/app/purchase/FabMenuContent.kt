package app.purchase

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot

/**
 * The floating button as an item: a long press on it opens its details sheet (ItemHolder), whose
 * rows are the button's settings (tap action, swipe-up action, icon type; DetailsAdapter).
 * Its id is a launcher item id (type 6) that no ShortcutItem uses.
 */
class FabMenuContent(launcher: LauncherRoot) : AppInfo(launcher,
    NotificationKey("dralalio.launcher", android.os.Process.myUserHandle()), ItemInfoId(ID, 6)) {

    init {
        bind(ID, launcher.context.getString(R.string.fab_menu_title), "#", null, -1,
            launcher.scrollbarHeaders.settingsSection, 0, 0)
    }

    override fun getIcon(): Drawable? = ResourceHelper.getDrawable(app.context, R.drawable.ic_niagara_outlined)

    /** Opening the button's item shows its sheet again. */
    override fun open(root: LauncherRoot, context: View?, item: StatefulItem?, logInfo: Bundle?) {
        if (context != null) ItemHolder.open(root, context, this)
    }

    companion object {
        private const val ID = 30
    }
}

/** The details sheet's name for the floating button's item. */
typealias NiagaraButtonInfo = FabMenuContent
