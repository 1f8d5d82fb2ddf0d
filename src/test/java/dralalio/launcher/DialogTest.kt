/*
 * Drives two of the app's sheets on a started home activity and checks what each leaves behind: a
 * button's action or a chosen list item changes launcher state, and the sheet is gone from
 * DialogManager afterward.
 */
package dralalio.launcher

import android.os.Looper
import app.purchase.BlacklistCategory
import app.purchase.HiddenAppsSettings
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** Dialogs: the app's sheets open over home through DialogManager, run the chosen action and close. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DialogTest {

    /**
     * Advances the main looper by one second so that work posted to show or close a sheet runs
     * before the checks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun aSheetShowsItsTextsAndAButtonRunsItsActionAndCloses() {
        val activity = startHome()
        val root = LauncherApplication.obtainRootScreen(activity)!!

        // No hidden apps yet: the explanation sheet opens over home.
        BlacklistCategory.showHiddenAppsOrEmptyDialog(root)
        idle()
        val decor = activity.window.decorView
        shownText(decor, "Optimize your app list")
        shownText(decor, "Cancel")
        shownText(decor, "Hide apps").performClick()
        idle()

        // The button closes the sheet, which then opens the hidden-apps list.
        assertNull(root.dialogManager.currentDialog)
        // The Hide apps action ran: home now shows the hidden-apps settings page.
        assertTrue(root.homeScreen.pageState is HiddenAppsSettings)
        assertTrue(findShown(decor) { it is android.widget.TextView && it.text.toString() == "Optimize your app list" }.isEmpty())
    }

    @Test
    fun aChoiceSheetReturnsTheChosenItem() {
        val activity = startHome()
        val root = LauncherApplication.obtainRootScreen(activity)!!
        // Starting from metric means the false read at the end can only come from choosing
        // Imperial.
        root.preferences.edit().putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", true).commit()

        root.weather.showLocationChooser()
        idle()
        val decor = activity.window.decorView
        shownText(decor, "Units")
        shownText(decor, "Metric (°C)")
        (shownText(decor, "Imperial (°F)").parent.parent as android.view.View).performClick()
        // The click above goes to the label's grandparent, the row, rather than to the text
        // itself.
        idle()

        assertEquals(false, root.weather.usesMetricUnits())
        // Picking an item also closes the sheet.
        assertNull(root.dialogManager.currentDialog)
    }
}
