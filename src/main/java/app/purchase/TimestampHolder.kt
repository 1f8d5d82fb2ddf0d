package app.purchase

/** The time of one open event, taken once and read by the event's logging steps. */
class TimestampHolder {
    var timestamp: Long = 0L
}
