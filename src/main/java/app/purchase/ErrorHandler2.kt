package app.purchase

/** The error logger, under a second name callers in this package use. */
typealias ErrorHandler2 = ErrorLogger
