/*
 * Produces a short label for how far the current time is from a fixed reference time, and
 * remembers when that label next needs recomputing. The size of the gap picks the wording: today
 * or tomorrow, now, minutes, hours, days or years. The text property is the entry point: it calls
 * formatRelativeTime only after the stored next-update instant has passed, and otherwise returns
 * the cached string. isUpdateDue lets a caller poll with the same test, while divideDuration and
 * julianDayDiff supply the counts that the branches format.
 */
package dralalio.launcher.notification

import android.app.AlarmManager
import android.content.Context
import android.text.format.DateFormat
import android.text.format.Time
import androidx.annotation.PluralsRes
import dralalio.launcher.R
import app.purchase.AppUtils
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.max

class RelativeTime(
        private val context: Context,
        private val referenceTime: Long,
        private val useRelativeDay: Boolean = false,
        private val showTimeOfDay: Boolean = false) {

    /**
     * Result of divideDuration: the whole number of units and the leftover milliseconds.
     */
    internal class Span(val whole: Int, val remainder: Long)

    private var cachedText: CharSequence = ""
    /**
     * Starts at 0, so the first read of text always formats.
     */
    private var nextUpdateTime = 0L
    /**
     * Example: 150000 ms at a scale of 60000 gives whole 2 and remainder 30000, since 2.5 minus 2
     * is 0.5 and 0.5 times 60000 is 30000.
     */
    private fun divideDuration(duration: Long, scale: Long): Span {
        val whole = (duration / scale.toDouble()).toInt()
        val remainder = ((duration / scale.toDouble() - whole) * scale).toLong()
        return Span(whole, remainder)
    }

    private fun formatRelativeTime(context: Context, time: Long): CharSequence {
        // The gap is unsigned, and isFuture keeps the direction; equal times count as future.
        val difference = abs(time - referenceTime)
        val isFuture = time >= referenceTime
        val timeString: String
        // With relative days on and a gap under one day, the next refresh point is taken from a
        // calendar on time. After AppUtils.clearTimeOfDay, the calendar is moved one day ahead, so
        // the label is redone once that point passes.
        if (useRelativeDay && difference < AlarmManager.INTERVAL_DAY) {
            val cal = Calendar.getInstance()
            cal.timeInMillis = time
            AppUtils.clearTimeOfDay(cal)
            cal.add(Calendar.DAY_OF_YEAR, 1)
            nextUpdateTime = cal.timeInMillis
            timeString = if (isSameDay(time, referenceTime)) {
                context.getString(R.string.time_today)
            } else if (isFuture) {
                String.format(context.resources.getQuantityString(R.plurals.duration_days_shortest, 1), 1)
            } else {
                context.getString(R.string.time_tomorrow)
            }
        } else if (difference < 60000L) {
            // seconds
            nextUpdateTime = time + if (isFuture) 60000L - difference else difference
            timeString = context.resources.getString(R.string.now_string_shortest)
        } else if (difference < 3600000L) {
            // minutes
            val dur = divideDuration(difference, 60000L)
            nextUpdateTime = time + if (isFuture) 60000L - dur.remainder else dur.remainder
            @PluralsRes val resourceId =
                    if (isFuture) R.plurals.duration_minutes_shortest else R.plurals.duration_minutes_shortest_future
            timeString = String.format(context.resources.getQuantityString(resourceId, dur.whole), dur.whole)
        } else if (difference < AlarmManager.INTERVAL_DAY) {
            // hours
            val dur = divideDuration(difference, 3600000L)
            nextUpdateTime = time + if (isFuture) 3600000L - dur.remainder else dur.remainder
            if (showTimeOfDay && !isFuture) {
                val format = if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a"
                return DateFormat.format(format, referenceTime)
            }
            @PluralsRes val resourceId =
                    if (isFuture) R.plurals.duration_hours_shortest else R.plurals.duration_hours_shortest_future
            timeString = String.format(context.resources.getQuantityString(resourceId, dur.whole), dur.whole)
        } else if (difference < AlarmManager.INTERVAL_DAY * 364) {
            // days
            var count = abs(julianDayDiff(TimeZone.getDefault(), referenceTime, time))
            count = max(count, 1)
            nextUpdateTime = time + ((difference / AlarmManager.INTERVAL_DAY.toDouble() - count) * AlarmManager.INTERVAL_DAY).toLong()
            if (count == 1 && !isFuture) {
                timeString = context.getString(R.string.time_tomorrow)
            } else {
                @PluralsRes val resourceId =
                        if (isFuture) R.plurals.duration_days_shortest else R.plurals.duration_days_shortest_future
                timeString = String.format(context.resources.getQuantityString(resourceId, count), count)
            }
        } else {
            // Years are counted as 364-day blocks; for example, a gap of 800 days gives 2.
            val dur = divideDuration(difference, AlarmManager.INTERVAL_DAY * 364)
            nextUpdateTime = time + dur.remainder
            @PluralsRes val resourceId =
                    if (isFuture) R.plurals.duration_years_shortest else R.plurals.duration_years_shortest_future
            timeString = String.format(context.resources.getQuantityString(resourceId, dur.whole), dur.whole)
        }
        return timeString
    }

    val text: CharSequence
        get() {
            val now = System.currentTimeMillis()
            // Recomputes only once nextUpdateTime has passed, formatting the current time against
            // referenceTime.
            if (now > nextUpdateTime) {
                cachedText = formatRelativeTime(context, now)
            }
            return cachedText
        }

    /**
     * Uses the same test as text, so a true result means the next read of text will reformat.
     */
    fun isUpdateDue(now: Long): Boolean = now > nextUpdateTime

    /**
     * TimeZone offsets are in milliseconds, but Time.getJulianDay takes its offset in seconds,
     * hence the division. The result is positive when time2 falls on a later local date.
     */
    private fun julianDayDiff(tz: TimeZone, time1: Long, time2: Long): Int {
        val offset1 = tz.getOffset(time1).toLong() / 1000L
        val offset2 = tz.getOffset(time2).toLong() / 1000L
        return Time.getJulianDay(time2, offset2) - Time.getJulianDay(time1, offset1)
    }

    companion object {
        /**
         * Compares day of year and year in the default calendar, so two instants on the same local
         * date match whatever their hours.
         */
        fun isSameDay(time1: Long, time2: Long): Boolean {
            val c1 = Calendar.getInstance()
            val c2 = Calendar.getInstance()
            c1.timeInMillis = time1
            c2.timeInMillis = time2
            return c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR) && c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
        }
    }
}
