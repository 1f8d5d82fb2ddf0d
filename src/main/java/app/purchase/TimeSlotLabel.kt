/*
 * Builds the label text shown for a slot of calendar events, using the first event for times and
 * counting the remaining ones. formatLabel chooses between a relative time from RelativeTime, a
 * begin/end time range, or a single boundary time for multi-day events. It picks by comparing the
 * Julian day of the view start with the event's start and end offsets. equals and hashCode use the
 * same four fields.
 */
package app.purchase

import android.content.Context
import dralalio.launcher.notification.RelativeTime
import java.util.Calendar

/**
 * Label for a time slot of one or more calendar events.
 */
class TimeSlotLabel(context: Context,
                    private val dateFormatter: ClockWidget,
                    events: List<CalendarEvent>,
                    private val startMillis: Long) {
    private val range: CalendarEvent = CollectionUtils.firstElement(events)

    private val label = RelativeTime(context,
        range.beginTime, range.allDay, true)
    /**
     * For three events this is 2, which formatLabel shows as " • +2".
     */
    private val extraCount: Int = events.size - 1

    init {
        require(events.isNotEmpty())
    }

    fun getStartMillis(): Long {
        return startMillis
    }

    fun formatLabel(viewStartMillis: Long): CharSequence {
        val sb = StringBuilder()
        sb.append(" • ")
        // All-day events, and views that begin at or before the event start, show the relative
        // label instead of clock times.
        if (range.allDay || viewStartMillis <= range.beginTime) {
            sb.append(label.text)
        } else {
            // For an event with a non-zero span, the day of the view start picks the text. On the
            // start-offset day only the begin time is shown, and on the end-offset day " - " plus
            // the end time. Any other day falls back to the relative label.
            if (range.span != 0) {
                val cal = Calendar.getInstance()
                cal.timeInMillis = viewStartMillis
                val julianDay = AppUtils.toJulianDay(cal)
                if (julianDay == range.startOffset) {
                    sb.append(dateFormatter.formatShortTime(range.beginTime))
                } else if (julianDay == range.endOffset) {
                    sb.append(" - ").append(
                        dateFormatter.formatShortTime(range.endTime))
                } else {
                    sb.append(label.text)
                }
            } else {
                // An event with zero span shows "begin - end" as two short times.
                sb.append(dateFormatter.formatShortTime(range.beginTime))
                sb.append(" - ").append(dateFormatter.formatShortTime(range.endTime))
            }
        }
        if (extraCount > 0) {
            sb.append(" • ").append('+').append(extraCount)
        }
        return sb.toString()
    }

    val summary: CharSequence
        get() = range.title

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TimeSlotLabel) return false
        if (startMillis != other.startMillis) return false
        if (range != other.range) return false
        if (label != other.label) return false
        return extraCount == other.extraCount
    }

    override fun hashCode(): Int {
        // Combines the fields compared in equals with the usual multiply-by-31 scheme, so equal
        // labels get equal hashes.
        var result = startMillis.hashCode()
        result = result * 31 + range.hashCode()
        result = result * 31 + label.hashCode()
        result = result * 31 + extraCount
        return result
    }

    fun isActive(viewStartMillis: Long): Boolean {
        // Delegates entirely to the relative-time label, so this depends only on the first event's
        // begin time and all-day flag.
        return label.isUpdateDue(viewStartMillis)
    }
}
