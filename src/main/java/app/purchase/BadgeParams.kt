package app.purchase

/**
 * What a launcher item's badge icon is drawn from: a glyph, its colour and the circle's colour.
 */
typealias BadgeParams = IconBadge
