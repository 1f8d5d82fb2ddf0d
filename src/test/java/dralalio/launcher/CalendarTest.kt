package dralalio.launcher

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import android.view.View
import android.widget.TextView
import app.purchase.CalendarMonitor
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import java.util.Date

/**
 * Calendar events at a glance. The events on the home tile are Pro: the tests call the calendar read the
 * gate guards (CalendarMonitor) directly, and open the agenda sheet from the tile's date as a user does.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CalendarTest {

    /** The device's calendar: calendars and instances in an in-memory table, answered for the /when/<from>/<to> range. */
    class CalendarProvider : ContentProvider() {
        val db: SQLiteDatabase = SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE instances (event_id INTEGER, title TEXT, begin INTEGER, `end` INTEGER, startDay INTEGER," +
                " endDay INTEGER, allDay INTEGER, calendar_id INTEGER, eventLocation TEXT, displayColor INTEGER, selfAttendeeStatus INTEGER)")
            execSQL("CREATE TABLE calendars (_id INTEGER, calendar_displayName TEXT, calendar_color INTEGER, account_name TEXT)")
            execSQL("INSERT INTO calendars VALUES (1, 'Work', 0, 'me@example.com'), (2, 'Sports', 0, 'me@example.com')")
        }
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            if (uri.pathSegments[0] == "calendars") return db.query("calendars", projection, selection, args, null, null, sort)
            val (from, to) = uri.pathSegments.takeLast(2)
            val range = "begin < $to AND `end` > $from" + (selection?.let { " AND ($it)" } ?: "")
            return db.query("instances", projection, range, args, null, null, sort)
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        fun addEvent(id: Long, title: String, begin: Long, calendarId: Long, status: Int = 1) {
            val day = java.util.Calendar.getInstance().apply { timeInMillis = begin }
                .let { (it.timeInMillis + it.timeZone.getOffset(begin)) / 86_400_000L + 2440588L }.toInt()
            db.execSQL("INSERT INTO instances VALUES (?, ?, ?, ?, ?, ?, 0, ?, 'Office', 0, ?)",
                arrayOf<Any>(id, title, begin, begin + 3_600_000L, day, day, calendarId, status))
        }
    }

    private val inTwoHours = (System.currentTimeMillis() / 60_000L + 120L) * 60_000L

    private fun calendar(grant: Boolean = true): CalendarProvider {
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR)
        return Robolectric.buildContentProvider(CalendarProvider::class.java).create(CalendarContract.AUTHORITY).get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /** The calendar is read off the main thread: lets it and the main looper run until [done] (at most 6 s). */
    private fun waitFor(done: () -> Boolean) {
        repeat(30) { if (done()) return; Thread.sleep(200); idle() }
    }

    private fun texts(home: HomeActivity) = findShown(home.window.decorView) { it is TextView }.map { (it as TextView).text.toString() }

    @Test
    fun theCalendarReadPicksTheNextEventOfTheChosenCalendars() {
        val provider = calendar()
        provider.addEvent(8L, "Football", inTwoHours - 3_600_000L, 2L)
        provider.addEvent(9L, "Lunch", inTwoHours - 1_800_000L, 1L, CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED)
        provider.addEvent(7L, "Dentist", inTwoHours, 1L)
        val home = startHome()
        val root = LauncherApplication.obtainRootScreen(home)!!
        // The calendar filter keeps the hidden calendars: Sports (2) is not chosen.
        root.preferences.edit().putString("dralalio.launcher.key.CALENDAR_ID_FILTER", "2").commit()

        val monitor = CalendarMonitor(root.gestures, root)
        waitFor { monitor.window != null }
        val window = monitor.window
        assertNotNull(window)
        assertEquals("Dentist", window!!.summary.toString())
        val time = android.text.format.DateFormat.getTimeFormat(home).format(Date(inTwoHours))
        val label = window.formatLabel(System.currentTimeMillis()).toString()
        assertTrue(label, label.startsWith(" • ") && label.endsWith(time))
    }

    /** The first tap on the tile's date shows the agenda tip; its OK is tapped. */
    private fun acceptAgendaTip(decor: View) {
        decor.findViewById<View>(R.id.agenda_container).performClick()
        idle()
        shownText(decor, "Tap the date to open your agenda.")
        shownText(decor, "OK").performClick()
        idle()
    }

    @Test
    fun theAgendaSheetListsTheEventsByDayAndOpensOne() {
        val provider = calendar()
        // Tomorrow and the day after, at 10:00.
        val tomorrow = java.util.Calendar.getInstance().apply {
            add(java.util.Calendar.DATE, 1); set(java.util.Calendar.HOUR_OF_DAY, 10); set(java.util.Calendar.MINUTE, 0)
        }.timeInMillis
        provider.addEvent(7L, "Dentist", tomorrow, 1L)
        provider.addEvent(8L, "Football", tomorrow + 86_400_000L, 2L)
        val home = startHome()
        val decor = home.window.decorView
        // The tip's OK (the permission is granted) marks it seen, the next tap opens the agenda.
        acceptAgendaTip(decor)
        decor.findViewById<View>(R.id.agenda_container).performClick()
        waitFor { "Football" in texts(home) }
        // Each day under its header: tomorrow's event, then the next day's date and its event.
        val texts = texts(home)
        val dayAfter = LauncherApplication.obtainRootScreen(home)!!.clockWidget.formatDayLabel(tomorrow + 86_400_000L).toString()
        val order = listOf("Agenda", "tomorrow", "Dentist", dayAfter, "Football").map { texts.indexOf(it) }
        assertEquals(texts.toString(), order.sorted(), order)
        assertTrue(texts.toString(), -1 !in order)

        var row: View = shownText(decor, "Dentist")
        while (!row.isClickable) row = row.parent as View
        row.performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("content://com.android.calendar/events/7"), started.data)
    }

    @Test
    fun withoutThePermissionTheTileOffersThePermissionTip() {
        calendar(grant = false).addEvent(7L, "Dentist", inTwoHours, 1L)
        val home = startHome()
        val decor = home.window.decorView
        acceptAgendaTip(decor)
        // The system's permission prompt is answered with a denial: the sheet asking for calendar access follows.
        val request = shadowOf(home).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CALENDAR), request.requestedPermissions.toList())
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        shownText(decor, "Calendar access is needed to show your appointments.")
    }
}
