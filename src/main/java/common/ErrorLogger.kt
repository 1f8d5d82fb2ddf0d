package common

/** The error logger, under the name callers in this package use. */
typealias ErrorLogger = app.purchase.ErrorLogger
