package app.purchase

/** The error logger, under the name callers in this package use (as common.ErrorHandler). */
typealias ErrorHandler = ErrorLogger
