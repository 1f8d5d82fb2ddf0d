package dralalio.launcher

import android.content.ComponentName
import android.content.pm.LauncherApps
import android.graphics.RectF
import android.os.LocaleList
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.purchase.ActionType
import app.purchase.AlignedItem
import app.purchase.Alignment
import app.purchase.BaseListItem
import app.purchase.DialogChoiceItem
import app.purchase.TutorialType
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors

/**
 * The app drawer: the letter scrollbar opens it at a letter, a tapped app starts and its launch is counted
 * (home then shows it among the most used apps while they are switched on, under a card whose OK withdraws it), search narrows the apps and Enter starts the first hit, and an added or removed package shows in the list.
 * A short screen, so that the drawer's list scrolls.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h320dp")
class DrawerTest {

    private lateinit var activity: HomeActivity
    private lateinit var root: LauncherRoot
    private lateinit var scrollbar: ScrollbarView
    private lateinit var list: RecyclerView

    @Before
    fun start() {
        activity = startHome()
        root = LauncherApplication.obtainRootScreen(activity)!!
        scrollbar = activity.findViewById(R.id.scroll_view)
        list = activity.findViewById(R.id.recycler_view)
    }

    /** The launch test's recorder of errors left uncaught on the main thread goes. */
    @After
    fun stop() = Thread.currentThread().setUncaughtExceptionHandler(null)

    private fun idle(millis: Long = 250) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Lets the main looper run until [done], as work on the app's background dispatchers comes back to it. */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            idle(100)
            Thread.sleep(20)
        }
        idle()
    }

    /** One finger on the letter track at the right edge: down at [y], held, lifted. */
    private fun touchScrollbar(y: Float) {
        val x = scrollbar.width - 10f
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 0L, MotionEvent.ACTION_MOVE to 250L, MotionEvent.ACTION_UP to 500L).forEach { (action, at) ->
            scrollbar.dispatchTouchEvent(MotionEvent.obtain(time, time + at, action, x, y, 0))
            idle()
        }
    }

    /** The height on the track where the scrollbar draws its [index]th of [count] sections. */
    private fun sectionY(index: Int, count: Int): Float {
        val controller = scrollbar.scrollbar!!
        val track = controller.javaClass.getDeclaredField("trackRect").apply { isAccessible = true }.get(controller) as RectF
        return track.top + track.height() * (index + 0.5f) / count
    }

    private fun shownTexts(): List<String> = findShown(list) { it is TextView }.map { (it as TextView).text.toString() }

    private fun openDrawer() {
        touchScrollbar(scrollbar.height / 2f)
        assertEquals(ActionType.ALL, root.homeScreen.getCurrentMode())
    }

    @Test
    fun aLetterOfTheScrollbarOpensTheDrawerAtItsSection() {
        openDrawer()
        // The apps sorted by label, each letter's apps under its header.
        assertEquals(listOf("C", "Camera", "M", "Mail", "N", "Notes"), shownTexts().take(6))

        val sections = root.scrollbar.getItems().value!!.map { it.section.toString() }
        touchScrollbar(sectionY(sections.indexOf("N"), sections.size))
        assertEquals(ActionType.ALL, root.homeScreen.getCurrentMode())
        // N's header is the first letter shown (the rows before it scrolled up), and the list's end is not reached.
        val shown = shownTexts()
        assertEquals(shown.toString(), "N", shown.first { it.length == 1 })
        assertTrue(shown.toString(), "Notes" in shown && "Camera" !in shown && "Settings" !in shown)
    }

    @Test
    fun tappingAnAppStartsItsActivityAndCountsTheLaunch() {
        openDrawer()
        val label = shownText(list, "Mail")
        list.findContainingItemView(label)!!.performClick()
        idle()

        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ComponentName("com.example.mail", "com.example.mail.InboxActivity"), started.component)
        val mail = root.launcherModel.getAllItems().single { it.getTitle() == "Mail" }
        var counted = emptyList<Int>()
        waitFor {
            counted = Executors.newSingleThreadExecutor().submit<List<Int>> {
                root.database.eventDao().getBetween(0, Long.MAX_VALUE).mapNotNull { it.itemInfoId?.id }
            }.get()
            counted.isNotEmpty()
        }
        assertEquals(listOf(mail.id.id), counted)

        // Back home, Mail shows among the most used apps, under one card that explains them, and home runs on.
        val uncaught = mutableListOf<Throwable>()
        Thread.currentThread().setUncaughtExceptionHandler { _, error -> uncaught.add(error) }
        activity.onBackPressed()
        val items = { root.homeScreen.itemAdapter.getItems() }
        val mostUsed = { items().filterIsInstance<AlignedItem>().filter { it.getAlignment() == Alignment.MOST_USED }.map { it.info } }
        waitFor { mostUsed() == listOf(mail) }
        assertEquals(listOf(mail), mostUsed())
        val cards = { items().filterIsInstance<DialogChoiceItem>().filter { it.mode == TutorialType.MOST_USED_EXPLANATION } }
        val card = cards().single()
        assertTrue(items().indexOf(card) < items().indexOfFirst { it is AlignedItem && it.getAlignment() == Alignment.MOST_USED })
        assertEquals(emptyList<Throwable>(), uncaught)
        // Its OK withdraws the card for good (home shows again without it); the rows stay, until "Show most used apps" is switched off.
        list.findContainingItemView(shownText(list, "Your most used apps appear here"))!!.performClick()
        idle()
        openDrawer()
        activity.onBackPressed()
        idle()
        assertEquals(listOf(mail), mostUsed())
        assertEquals(emptyList<Any>(), cards())
        assertFalse(root.preferences.getBoolean("dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL", true))
        root.preferences.edit().putBoolean("dralalio.launcher.key.SHOW_MOST_USED_APPS", false).commit()
        waitFor { mostUsed().isEmpty() }
        assertEquals(emptyList<Any>(), mostUsed())
    }

    /** With search on home, a fling up at the end of home's list opens the search; its field is shown. */
    private fun openSearch(): EditText {
        root.preferences.edit().putBoolean("dralalio.launcher.key.HOME_SEARCH", true).commit()
        val time = SystemClock.uptimeMillis()
        val x = list.width / 2f
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 300f, 0))
        for (step in 1..10) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10L, MotionEvent.ACTION_MOVE, x, 300f - step * 25, 0))
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, x, 50f, 0))
        idle(500)
        assertEquals(ActionType.SEARCH, root.homeScreen.getCurrentMode())
        val field = activity.findViewById<EditText>(R.id.toolbar_text)
        assertTrue(field.isShown && field.isEnabled)
        return field
    }

    @Test
    fun searchNarrowsTheAppsAndEnterStartsTheFirstHit() {
        val field = openSearch()
        field.setText("we")
        waitFor { "Weather" in shownTexts() }
        assertTrue(shownTexts().toString(), "Weather" in shownTexts() && "Mail" !in shownTexts())

        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idle()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ComponentName("com.example.weather", "com.example.weather.ForecastActivity"), started.component)
    }

    @Test
    fun anAddedAndARemovedPackageShowInTheDrawer() {
        openDrawer()
        fun drawerLabels() = root.homeScreen.itemAdapter.getItems().mapNotNull { (it as? BaseListItem)?.info?.getTitle()?.toString() }
        val launcherApps = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LauncherApps::class.java))

        val file = File.createTempFile("apps", ".txt").apply { writeText("com.example.yak | com.example.yak.MainActivity | Yak\n") }
        installSampleApps(file)
        launcherApps.notifyPackageAdded("com.example.yak")
        waitFor { "Yak" in drawerLabels() }
        assertEquals(listOf("Camera", "Mail", "Notes", "Weather", "Yak", "Zeitung"), drawerLabels().take(6))

        shadowOf(RuntimeEnvironment.getApplication().packageManager).removePackage("com.example.yak")
        launcherApps.notifyPackageRemoved("com.example.yak")
        waitFor { "Yak" !in drawerLabels() }
        assertFalse(drawerLabels().toString(), "Yak" in drawerLabels())
        assertTrue("Zeitung" in drawerLabels())
    }

    @Test
    fun theEmptySearchListsTheAppsInstalledLately() {
        val file = File.createTempFile("apps", ".txt").apply { writeText("com.example.yak | com.example.yak.MainActivity | Yak\n") }
        installSampleApps(file)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).getInternalMutablePackageInfo("com.example.yak")
            .firstInstallTime = System.currentTimeMillis()
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LauncherApps::class.java)).notifyPackageAdded("com.example.yak")
        waitFor { root.launcherModel.getAllItems().any { it.getTitle() == "Yak" } }

        openSearch()
        waitFor { "Yak" in shownTexts() }
        assertTrue(shownTexts().toString(), "Yak" in shownTexts() && "Camera" !in shownTexts())
    }

    @Test
    fun aSlashCommandInTheSearchFieldRunsIt() {
        val field = openSearch()
        field.setText("/roundicons")
        idle()
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idle()
        assertTrue(root.preferences.getBoolean("dralalio.launcher.key.USE_ROUND_ICONS", false))
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun anAppLabelledInAnotherScriptStandsUnderItsTransliteratedLetter() {
        LocaleList.setDefault(LocaleList.forLanguageTags("en-US,ru-RU"))
        try {
            openDrawer()
            fun drawerLabels() = root.homeScreen.itemAdapter.getItems().mapNotNull { (it as? BaseListItem)?.info?.getTitle()?.toString() }
            installSampleApps(File.createTempFile("apps", ".txt").apply { writeText("com.example.mail.ru | com.example.mail.ru.MainActivity | Почта\n") })
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(LauncherApps::class.java)).notifyPackageAdded("com.example.mail.ru")
            waitFor { "Почта" in drawerLabels() }
            // Under P (between Notes and Weather), not under its Cyrillic letter after the Latin ones.
            assertEquals(listOf("Camera", "Mail", "Notes", "Почта", "Weather", "Zeitung"), drawerLabels().take(6))
        } finally {
            LocaleList.setDefault(LocaleList.forLanguageTags("en-US"))
        }
    }
}
