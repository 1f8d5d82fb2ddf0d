package common

/** The resource helpers, under the name callers in this package use. */
typealias ResourceHelper = app.purchase.ResourceHelper
