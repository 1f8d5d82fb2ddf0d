package app.purchase

import dralalio.launcher.core.LauncherRoot

/**
 * Home row of an app from a contextual profile's feed (ShortcutHsiProvider): the app at position
 * [id] of the profiles' id blocks, shown with [iconRes]; [source] is the list it belongs to.
 */
class ContextualItem(
    launcher: LauncherRoot,
    val source: ItemSource,
    id: Int,
    iconRes: Int,
    appInfo: AppInfo
) : AlignedItem(launcher, id, Alignment.NONE, iconRes, appInfo)
