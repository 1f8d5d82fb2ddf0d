package b

import app.purchase.AlignedItem
import app.purchase.Alignment
import app.purchase.AppInfo
import dralalio.launcher.core.LauncherRoot

/**
 * Home row of a suggested music app (MediaSuggestionsProvider): the app at the given index of the
 * suggestions, laid out with the given alignment and icon.
 */
class MusicSuggestionItem(
    launcher: LauncherRoot,
    alignment: Alignment,
    index: Int,
    iconRes: Int,
    appInfo: AppInfo
) : AlignedItem(launcher, index, alignment, iconRes, appInfo)
