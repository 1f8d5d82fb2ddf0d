package app.purchase

/**
 * The answer to a Tasker/Locale edit that could not be saved: a plug-in result without blurb and
 * bundle, which reports RESULT_CANCELED to the host.
 */
typealias TaskerEditAbortedEvent = LocaleEditResult
