/*
 * Holds one calendar event instance and opens it in the calendar app. For all-day events the begin
 * and end times are shifted by timeZoneOffset at construction and shifted back only in the intent
 * that openEvent builds. Launch failures go to ErrorLogger, not to the caller. Equality and
 * hashing use only the title, the times and the all-day flag.
 */
package app.purchase

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import java.util.Calendar
import dralalio.launcher.util.ViewUtils

open class CalendarEvent(
    val eventId: Long,
    val title: String,
    rawBeginTime: Long,
    rawEndTime: Long,
    val startOffset: Int,
    val endOffset: Int,
    val allDay: Boolean,
    private val timeZoneOffset: Int
) {
    /**
     * With an all-day rawBeginTime of 86,400,000 and an offset of 3,600,000, beginTime is
     * 82,800,000, and openEvent adds the offset back.
     */
    val beginTime: Long = if (allDay) rawBeginTime - timeZoneOffset else rawBeginTime
    val endTime: Long = if (allDay) rawEndTime - timeZoneOffset else rawEndTime
    /**
     * With a startOffset of 3 and an endOffset of 5, span is 2.
     */
    val span: Int = endOffset - startOffset

    /** Where the event takes place; empty when none is given. */
    var location: String = ""
        private set

    /** The colour the event is shown in (the Instances displayColor). */
    var color: Int = 0
        private set

    /** An event row of the Instances table with its location and display colour. */
    constructor(
        eventId: Long,
        title: String,
        rawBeginTime: Long,
        rawEndTime: Long,
        startOffset: Int,
        endOffset: Int,
        allDay: Boolean,
        location: String,
        color: Int,
        timeZoneOffset: Int
    ) : this(eventId, title, rawBeginTime, rawEndTime, startOffset, endOffset, allDay, timeZoneOffset) {
        // The primary constructor leaves location empty and color 0, and only this constructor
        // sets them.
        this.location = location
        this.color = color
    }

    // The names the agenda list reads the event by.
    val id: Long
        get() = eventId
    val isAllDay: Boolean
        get() = allDay
    val dayCount: Int
        get() = span
    val startMillis: Long
        get() = beginTime
    val endMillis: Long
        get() = endTime

    fun open(context: Context, view: View?) = openEvent(context, view)

    fun openEvent(context: Context, view: View?) {
        val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = uri

        // The local copies shadow the properties, so the stored times stay shifted while the
        // intent gets the restored values.
        var beginTime = beginTime
        var endTime = endTime
        if (allDay) {
            beginTime += timeZoneOffset
            endTime += timeZoneOffset
            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, 1)
        }
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime)
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)

        AppUtils.withNewTaskFlags(intent)
        // sourceBounds is null when no view is given.
        intent.sourceBounds = if (view != null) view.getScreenBounds() else null
        val options = (ViewUtils.getLaunchOptions(view)
            ?: ViewUtils.getDefaultLaunchOptions(context))

        // The specific ActivityNotFoundException catch must come before the general one, because
        // Kotlin uses the first catch that matches.
        try {
            context.startActivity(intent, options)
        } catch (e: ActivityNotFoundException) {
            ErrorLogger.instance.showAppNotAvailable(context)
        } catch (e: Exception) {
            ErrorLogger.instance.reportUnknownError(context, e)
        }

    }

    /**
     * The hash uses the same four fields as equals. eventId, the offsets, location and color are
     * ignored, so two instances with the same title and times count as equal.
     */
    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + beginTime.hashCode()
        result = 31 * result + endTime.hashCode()
        result = 31 * result + allDay.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is CalendarEvent) {
            return false
        }
        if (title != other.title) {
            return false
        }
        if (beginTime != other.beginTime) {
            return false
        }
        if (endTime != other.endTime) {
            return false
        }
        return allDay == other.allDay
    }
}

/** Sets this calendar to midnight of its day (AppUtils.clearTimeOfDay in receiver form). */
fun Calendar.clearTimeOfDay() = AppUtils.clearTimeOfDay(this)
