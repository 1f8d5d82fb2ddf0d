package common

/**
 * The row kinds are declared once, in app.purchase; callers in this package use the same enum.
 */
typealias ItemType = app.purchase.ItemType
