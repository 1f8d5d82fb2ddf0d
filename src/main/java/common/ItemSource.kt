package common

/**
 * The screen keys are declared once, in app.purchase; callers in this package use the same enum.
 */
typealias ItemSource = app.purchase.ItemSource
