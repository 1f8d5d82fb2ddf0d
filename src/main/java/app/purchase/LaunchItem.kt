package app.purchase

/** The launch a usage event is written for: its time (EventLogger.trackItemOpened). */
typealias LaunchItem = TimestampHolder
