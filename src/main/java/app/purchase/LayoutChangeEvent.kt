package app.purchase

/** A change of the launcher's layout metrics, as dialogs receive it (LayoutListener.onLayoutChanged). */
typealias LayoutChangeEvent = LauncherLayoutMetrics
