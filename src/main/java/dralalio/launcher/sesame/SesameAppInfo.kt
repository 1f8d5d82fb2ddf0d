package dralalio.launcher.sesame

/** A Sesame shortcut shown as an item: the same thing as [SesameShortcutItem]. */
typealias SesameAppInfo = SesameShortcutItem
