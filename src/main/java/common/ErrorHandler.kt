package common

/** The error logger, under the name callers in this package use. */
typealias ErrorHandler = app.purchase.ErrorLogger
