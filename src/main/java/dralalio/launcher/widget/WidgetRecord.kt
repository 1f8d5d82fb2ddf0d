package dralalio.launcher.widget

/**
 * A Widget table row; the entity class is IconCategory.
 */
typealias WidgetRecord = IconCategory
