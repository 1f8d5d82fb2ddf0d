package common

/** The collection helpers, under the name callers in this package use. */
typealias CollectionUtils = app.purchase.CollectionUtils
