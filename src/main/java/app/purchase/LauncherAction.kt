package app.purchase

/**
 * HomeScreen's name for a built-in launcher action as a floating-button action (ShortcutItem:
 * 2 is Google text assist, the swipe action's fallback).
 */
typealias LauncherAction = ShortcutItem

fun ShortcutItem.iconRes(): Int = getIconRes()

/** HomeScreen's name for an installed app as a floating-button action. */
typealias InstalledApp = AppInfoShortcut
