package dralalio.launcher

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import android.view.View
import android.widget.TextView
import app.purchase.PurchaseEntitlement
import app.purchase.PurchaseModel
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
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

/** At a glance (issue 11): the home tile's next calendar event, read from the calendar provider. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AtAGlanceTest {

    /** The device's calendar: instances in an in-memory table, answered for the /when/<from>/<to> range. */
    class CalendarProvider : ContentProvider() {
        val db: SQLiteDatabase = SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE instances (event_id INTEGER, title TEXT, begin INTEGER, `end` INTEGER, startDay INTEGER," +
                " endDay INTEGER, allDay INTEGER, calendar_id INTEGER, eventLocation TEXT, displayColor INTEGER, selfAttendeeStatus INTEGER)")
            execSQL("CREATE TABLE calendars (_id INTEGER, calendar_displayName TEXT, calendar_color INTEGER, account_name TEXT)")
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
    }

    private fun calendar(): CalendarProvider {
        val provider = Robolectric.buildContentProvider(CalendarProvider::class.java).create(CalendarContract.AUTHORITY).get()
        provider.db.execSQL("INSERT INTO calendars VALUES (1, 'Work', 0, 'me@example.com'), (2, 'Sports', 0, 'me@example.com')")
        return provider
    }

    private fun addEvent(provider: CalendarProvider, id: Long, title: String, begin: Long, calendarId: Long) {
        val day = (begin / 86_400_000L + 2440588L).toInt()
        provider.db.execSQL("INSERT INTO instances VALUES (?, ?, ?, ?, ?, ?, 0, ?, 'Office', 0, 1)",
            arrayOf<Any>(id, title, begin, begin + 3_600_000L, day, day, calendarId))
    }

    /** A purchase set by the test itself: the calendar events are a Pro feature. */
    private fun setPro(root: LauncherRoot) {
        val purchase = PurchaseEntitlement("token", "pro", 0L, "order", null, 3)
        val publish = PurchaseModel::class.java.getDeclaredMethod("publish", PurchaseModel.Entitlements::class.java)
        publish.isAccessible = true
        publish.invoke(root.navigator, PurchaseModel.Entitlements(listOf(purchase), listOf(purchase), true, false, true))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /** The calendar is read off the main thread: lets it and the main looper run until [done] (at most 6 s). */
    private fun waitFor(done: () -> Boolean) {
        repeat(30) { if (done()) return; Thread.sleep(200); idle() }
    }

    private fun enableEvents(): HomeActivity {
        val home = startHome()
        val root = LauncherApplication.obtainRootScreen(home)!!
        setPro(root)
        root.preferences.edit().putBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", true).commit()
        repeat(3) { Thread.sleep(200); idle() }
        return home
    }

    @Test
    fun theTileShowsTheNextEventAndItsTime() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR)
        val provider = calendar()
        val begin = (System.currentTimeMillis() / 60_000L + 120L) * 60_000L
        addEvent(provider, 7L, "Dentist", begin, 1L)
        val home = enableEvents()
        val decor = home.window.decorView
        val primary = decor.findViewById<TextView>(R.id.event_text_primary)
        val secondary = decor.findViewById<TextView>(R.id.event_text_secondary)
        waitFor { primary.text.isNotEmpty() }
        assertEquals(View.VISIBLE, primary.visibility)
        assertEquals("Dentist", primary.text.toString())
        val time = android.text.format.DateFormat.getTimeFormat(home).format(Date(begin))
        assertTrue(secondary.text.toString(), secondary.text.toString().endsWith(time))
    }

    @Test
    fun theAgendaSheetListsTheEvents() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR)
        val provider = calendar()
        val begin = (System.currentTimeMillis() / 60_000L + 120L) * 60_000L
        addEvent(provider, 7L, "Dentist", begin, 1L)
        addEvent(provider, 8L, "Football", begin + 86_400_000L, 2L)
        val home = enableEvents()
        val decor = home.window.decorView
        // The first tap shows the agenda tip with a preview; its OK (permission granted) marks it seen.
        decor.findViewById<View>(R.id.agenda_container).performClick()
        idle()
        shownText(decor, "Tap the date to open your agenda.")
        shownText(decor, "OK").performClick()
        repeat(3) { Thread.sleep(200); idle() }
        decor.findViewById<View>(R.id.agenda_container).performClick()
        fun texts() = findShown(decor) { it is TextView }.map { (it as TextView).text.toString() }
        waitFor { "Football" in texts() }
        val texts = texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Dentist", "Football")))
    }

    @Test
    fun theFilterHidesTheOtherCalendarsEvent() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR)
        val provider = calendar()
        val begin = (System.currentTimeMillis() / 60_000L + 120L) * 60_000L
        addEvent(provider, 8L, "Football", begin, 2L)
        addEvent(provider, 7L, "Dentist", begin + 3_600_000L, 1L)
        val home = enableEvents()
        val decor = home.window.decorView
        val primary = decor.findViewById<TextView>(R.id.event_text_primary)
        waitFor { primary.text.isNotEmpty() }
        assertEquals("Football", primary.text.toString())
        // The calendar filter of the settings: the Sports calendar is unticked.
        LauncherApplication.obtainRootScreen(home)!!.taskRunner.showCalendarFilterSelection()
        repeat(3) { Thread.sleep(200); idle() }
        var row: View = shownText(decor, "Sports")
        while (!row.isClickable) row = row.parent as View
        row.performClick()
        idle()
        waitFor { primary.text.toString() == "Dentist" }
        assertEquals("Dentist", primary.text.toString())
    }

    @Test
    fun withoutThePermissionTheTileOffersThePermissionTip() {
        val provider = calendar()
        addEvent(provider, 7L, "Dentist", System.currentTimeMillis() + 3_600_000L, 1L)
        val home = enableEvents()
        val decor = home.window.decorView
        shownText(decor, "Calendar access is needed to show your appointments.")
        assertEquals("", decor.findViewById<TextView>(R.id.event_text_primary).text.toString())
    }
}
