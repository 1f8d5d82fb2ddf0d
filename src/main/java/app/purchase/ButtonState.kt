package app.purchase

/** What [ButtonObserver] watches: the screen in front, whose action item home's floating button shows. */
typealias ButtonState = AppEntry

fun ButtonState.getActionItem(): ActionItem? = fab

/** The root's settings controller binds home's floating button. */
typealias ActionButtonController = common.SettingsController
