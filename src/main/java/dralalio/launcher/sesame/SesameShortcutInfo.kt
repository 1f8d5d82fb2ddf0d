package dralalio.launcher.sesame

/** One action of a Sesame shortcut shown as an item: the same thing as [SesameActionItem]. */
typealias SesameShortcutInfo = SesameActionItem
