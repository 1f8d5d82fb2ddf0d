package app

/** The error logger, under the name callers in this package use. */
typealias ErrorNotifier = app.purchase.ErrorLogger
