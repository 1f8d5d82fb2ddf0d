package common

/**
 * A folder shortcut's icon: the folder glyph in one colour on a filled circle of another.
 */
typealias FolderIconDrawable = app.purchase.IconBadge
