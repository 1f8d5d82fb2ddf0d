package app.purchase

/** The view helpers, under the name callers in this package use. */
typealias ViewUtils = dralalio.launcher.util.ViewUtils
