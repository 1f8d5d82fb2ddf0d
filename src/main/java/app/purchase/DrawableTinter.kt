package app.purchase

/** A screen's toolbar button: its tinted drawable ([ActionItem]). */
typealias DrawableTinter = ActionItem
