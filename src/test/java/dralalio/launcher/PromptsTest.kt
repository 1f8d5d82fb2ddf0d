package dralalio.launcher

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.purchase.CrashEventEncoder
import app.purchase.ProtoWriter
import app.purchase.ThrowableInfo
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Duration

/** Prompts, analytics and errors: the analytics switch, error toasts, crash reports and the home prompts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PromptsTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun openApp(home: android.app.Activity, label: String) {
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)
        list.findContainingItemView(shownText(list, label))!!.performClick()
        idle()
    }

    /** The events the analytics service received (its stand-in writes them to the log). */
    private fun loggedEvents() = ShadowLog.getLogsForTag("Analytics").map { it.msg }

    @Test
    fun theAnalyticsSwitchOffStopsEventLogging() {
        val home = startHome()
        openAllApps(home)
        openApp(home, "Mail")
        assertTrue(loggedEvents().toString(), loggedEvents().any { it.startsWith("event open_item") })

        // The usage statistics sheet (advanced settings): Disable.
        val root = LauncherApplication.obtainRootScreen(home)!!
        root.eventLogger.showAnalyticsDialog(root)
        idle()
        shownText(home.window.decorView, "Disable").performClick()
        idle()
        assertFalse(root.preferences.getBoolean("dralalio.launcher.key.ANALYTICS", true))

        ShadowLog.clear()
        openAllApps(home)
        openApp(home, "Notes")
        assertEquals(emptyList<String>(), loggedEvents())
    }

    @Test
    fun aTapOnTheClockWithoutAnAlarmsAppShowsItsToast() {
        val home = startHome()
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        home.findViewById<View>(R.id.clock).performClick()
        idle()
        assertEquals("App not available", ShadowToast.getTextOfLatestToast())
    }

    /** The fields of the protobuf message in b[range]: field number to a varint or the range of a length-delimited body. */
    private fun fields(b: ByteArray, range: IntRange = b.indices): List<Pair<Int, Any>> {
        var i = range.first
        fun varint(): Long {
            var result = 0L
            var shift = 0
            while (true) {
                val x = b[i++].toInt() and 0xFF
                result = result or ((x and 0x7F).toLong() shl shift)
                shift += 7
                if (x < 0x80) return result
            }
        }
        val out = ArrayList<Pair<Int, Any>>()
        while (i <= range.last) {
            val tag = varint().toInt()
            out += (tag ushr 3) to when (tag and 7) {
                0 -> varint()
                5 -> { i += 4; 0L }
                2 -> { val n = varint().toInt(); (i until i + n).also { i += n } }
                else -> error("wire type ${tag and 7} at ${i - 1}")
            }
            check(i <= range.last + 1) { "field ${tag ushr 3} runs past its message ($i > ${range.last + 1})" }
        }
        return out
    }

    private fun List<Pair<Int, Any>>.body(field: Int) = first { it.first == field }.second as IntRange

    /** The encoder needs no launcher: a plain application (the launcher's, never booted, would be left half set up). */
    @Test
    @Config(application = Application::class)
    fun theCrashReportsNestedExceptionLengthsDecodeBack() {
        val error = IllegalStateException("top", IOException("middle", IllegalArgumentException("bottom", NullPointerException("deepest"))))
        val out = ByteArrayOutputStream()
        val writer = ProtoWriter(out)
        // Two exceptions nested at most (the event's importance): the last two causes are only counted.
        CrashEventEncoder.writeEvent(writer, 1_700_000_000_000L, "session", ThrowableInfo(error), Thread.currentThread(),
            error.stackTrace, emptyArray(), emptyList(), 2, mapOf("key" to "value"), null, null, 1, "SIGABRT", "-6",
            0.5f, 1, false, 1000L, 2000L)
        // A device without a known CPU chip (cpuSoc null).
        CrashEventEncoder.writeDeviceDetails(writer, 1, null, 4, 1L shl 30, 1L shl 34, true, 0, "Maker", "Model")
        val bytes = out.toByteArray()

        val report = fields(bytes)
        assertEquals(listOf(10, 9), report.map { it.first })
        val threads = fields(bytes, fields(bytes, fields(bytes, report.body(10)).body(3)).body(1))
        var exception = fields(bytes, threads.body(2))
        val names = ArrayList<String>()
        while (true) {
            names += String(bytes.sliceArray(exception.body(1)))
            exception = exception.firstOrNull { it.first == 6 }?.let { fields(bytes, it.second as IntRange) } ?: break
        }
        assertEquals(listOf("java.lang.IllegalStateException", "java.io.IOException"), names)
        assertEquals(2L, exception.first { it.first == 7 }.second)
        assertEquals(listOf(3, 5, 6, 7, 10, 12, 13, 14), fields(bytes, report.body(9)).map { it.first })
    }

    @Test
    fun theUpdatePromptOnHomeOpensTheDownloadPage() {
        val home = startHome()
        idle()
        // Home shown: the daily check finds no minimum version in the remote config (in-app defaults) past its date.
        var row: View = shownText(home.window.decorView, "Update")
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        idle()
        // No store app on the device: the download page of the in-app default.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("https://downloads.example/releases", started.dataString)
    }

    @Test
    fun theUpdateSheetOffersTheUpdateAndACancel() {
        val home = startHome()
        idle()
        val root = LauncherApplication.obtainRootScreen(home)!!
        // The daily check found the update (see above): the sheet asks for it.
        assertTrue(root.backHandler.promptIfUpdateAvailable())
        idle()
        val decor = home.window.decorView
        assertEquals(R.id.button_negative, shownText(decor, "Cancel").id)
        findShown(decor) { it.id == R.id.button_positive && (it as TextView).text.toString() == "Update" }.single().performClick()
        idle()
        assertNull(root.dialogManager.currentDialog)
    }
}
