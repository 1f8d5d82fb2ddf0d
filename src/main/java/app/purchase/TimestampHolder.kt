package app.purchase

/**
 * The time of one item launch, taken when the launch is tracked (EventLogger.trackItemOpened) and
 * stored as the date of its usage event (LogLaunchCoroutine).
 */
class TimestampHolder {
    var timestamp: Long = 0L
}

/** The launch a usage event is written for. */
typealias LaunchItem = TimestampHolder
