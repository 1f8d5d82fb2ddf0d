package dralalio.launcher

import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.BootManager
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.shortcut.ShortcutPreviewScreen
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWallpaperManager
import java.io.File
import java.time.Duration

/**
 * Settings: home's settings action opens SettingsActivity with the settings tree; each screen opens and goes
 * back, its switches, seek bars and choices write their preferences, and home shows the change when it comes back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SettingsTest.WallpaperColours::class])
class SettingsTest {

    /** The system's side of the wallpaper's colours (Robolectric gives none): the colours of the wallpaper set. */
    @Implements(WallpaperManager::class)
    class WallpaperColours : ShadowWallpaperManager() {
        @Implementation
        protected fun getWallpaperColors(which: Int): WallpaperColors? = getBitmap(which)?.let { WallpaperColors.fromBitmap(it) }
    }

    private lateinit var home: ActivityController<HomeActivity>
    private lateinit var settings: ActivityController<SettingsActivity>
    private val root get() = LauncherApplication.obtainRootScreen(RuntimeEnvironment.getApplication())!!
    private val prefs get() = root.preferences

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** The host's part: the sample apps installed, home started and its first start done; Camera and Mail are favourites. */
    private fun startHomeWithFavourites(): HomeActivity {
        installSampleApps(File("src/test/resources/sample-apps.txt"))
        val context = RuntimeEnvironment.getApplication()
        home = Robolectric.buildActivity(HomeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(context.packageName)).setup()
        repeat(500) { if (BootManager.readBootState(prefs) != 1) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        idle()
        root.actionMenu.favorites.addItems(root.launcherModel.getAllItems().filter { it.getTitleText() in listOf("Camera", "Mail") })
        idle()
        return home.get()
    }

    /** Home's settings action starts SettingsActivity, which the system brings over home. */
    private fun openSettings(): View {
        home.get().openSettings()
        val intent = shadowOf(home.get()).nextStartedActivity
        home.pause().stop()
        settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
        idle()
        return settings.get().window.decorView
    }

    /** Back until settings finishes; home comes to the front again, restarted when it asked for that. */
    private fun backToHome(): HomeActivity {
        home = backToHome(settings, home)
        return home.get()
    }

    /** The header of the settings screen shown last. */
    private fun header(): String =
        (findShown(settings.get().window.decorView) { it.id == R.id.header_text_view }.last() as TextView).text.toString()

    /** Scrolls the settings list to the row titled [title] and taps it. */
    private fun tapRow(title: String) {
        val list = findShown(settings.get().window.decorView) { it is RecyclerView }.last() as RecyclerView
        list.scrollToPosition(0)
        idle()
        tapListRow(list, title)
    }

    /** Taps the item titled [title] of the sheet shown over settings. */
    private fun tapSheetItem(title: String) {
        (shownText(settings.get().window.decorView, title).parent.parent as View).performClick()
        idle()
    }

    private fun homeLabels(home: HomeActivity) =
        findShown(home.findViewById(R.id.recycler_view)) { it is TextView && it.text.toString() in listOf("Camera", "Mail") }.size

    @Test
    fun eachScreenOfTheTreeOpensAndBackReturnsToItsParent() {
        startHomeWithFavourites()
        openSettings()
        assertEquals("Free version\nSettings", header())
        for (path in listOf(
            listOf("Features"),
            listOf("Features", "Home screen widget", "Calendar"),
            listOf("Features", "App integrations"),
            listOf("Appearance"),
            listOf("Advanced", "Open source licenses"),
        )) {
            path.forEachIndexed { i, title ->
                tapRow(title)
                assertEquals(title, header())
                if (i > 0) { settings.get().onBackPressed(); idle(); assertEquals(path[i - 1], header()); tapRow(title) }
            }
            repeat(path.size) { settings.get().onBackPressed(); idle() }
            assertEquals("Free version\nSettings", header())
        }
        // Back on the root closes settings.
        settings.get().onBackPressed()
        idle()
        assertTrue(settings.get().isFinishing)
    }

    @Test
    fun theHideLabelsSwitchHidesAndShowsTheFavouritesLabels() {
        assertEquals(2, homeLabels(startHomeWithFavourites()))
        openSettings()
        tapRow("Appearance")
        tapRow("Hide names of favorites")
        assertEquals(true, prefs.getBoolean("dralalio.launcher.key.HIDE_DESKTOP_LABELS", false))
        assertEquals(0, homeLabels(backToHome()))

        openSettings()
        tapRow("Appearance")
        tapRow("Hide names of favorites")
        assertEquals(false, prefs.getBoolean("dralalio.launcher.key.HIDE_DESKTOP_LABELS", true))
        assertEquals(2, homeLabels(backToHome()))
    }

    @Test
    fun theButtonSwitchShowsHomesFloatingButtonWithItsIcon() {
        val shownFab = { h: HomeActivity -> findShown(h.window.decorView) { it is FloatingActionButton }.map { (it as FloatingActionButton).drawable } }
        assertEquals(emptyList<Any>(), shownFab(startHomeWithFavourites()))
        openSettings()
        tapRow("Features")
        tapRow("Google button")
        assertEquals(true, prefs.getBoolean("dralalio.launcher.key.GOOGLE_BUTTON", false))
        assertNotNull(shownFab(backToHome()).single())
        // Features' "Add shortcut" closes the settings; home shows the Add-shortcut screen.
        openSettings()
        tapRow("Features")
        tapRow("Add shortcut")
        backToHome()
        assertTrue(root.homeScreen.key is ShortcutPreviewScreen)
    }

    @Test
    fun theIconSizeSeekBarStoresTheSizeAndHomeDrawsIconsInIt() {
        val before = startHomeWithFavourites().findViewById<View>(R.id.icon_frame).layoutParams.width
        val decor = openSettings()
        tapRow("Appearance")
        // The user drags the seek bar to its end (size 6 on the range -1..6) and lets go.
        val bar = findShown(decor) { it is SeekBar }.single() as SeekBar
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        bar.progress = bar.max
        listener.onProgressChanged(bar, bar.max, true)
        listener.onStopTrackingTouch(bar)
        idle()
        assertEquals(6, prefs.getInt("dralalio.launcher.key.ICON_SIZE_TYPE", 0))
        assertEquals("6", shownText(decor, "6").text)
        val after = backToHome().findViewById<View>(R.id.icon_frame).layoutParams.width
        assertTrue("$before -> $after", after > before)
    }

    @Test
    fun theTextColourChoiceStoresTheModeAndRestartsHomeWithDarkText() {
        val first = startHomeWithFavourites()
        val labelColour = { h: HomeActivity -> (findShown(h.findViewById(R.id.recycler_view)) { it is TextView && it.text.toString() == "Camera" }.single() as TextView).currentTextColor }
        assertEquals(first.getColor(R.color.on_wallpaper_light), labelColour(first))
        assertTrue(first.window.attributes.flags and WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER != 0)
        openSettings()
        tapRow("Appearance")
        tapRow("Text color on wallpaper")
        tapSheetItem("Dark text")
        assertEquals(2, prefs.getInt("dralalio.launcher.key.DARK_TEXT_MODE", 0))
        assertTrue(root.themeProvider.isDarkText())
        // The row's summary tells the new mode.
        shownText(settings.get().window.decorView, "Dark text")
        val home = backToHome()
        assertNotSame(first, home)
        assertEquals(R.style.BaseHomeTheme_Extras_Colors_DarkText, root.themeProvider.homeTheme)
        assertEquals(home.getColor(R.color.on_wallpaper_dark), labelColour(home))
    }

    /** With the automatic text colour, a light wallpaper set on the device restarts home with dark text. */
    @Test
    fun aLightWallpaperRestartsHomeWithDarkText() {
        val first = startHomeWithFavourites()
        WallpaperManager.getInstance(first).setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        first.sendBroadcast(Intent(Intent.ACTION_WALLPAPER_CHANGED))
        repeat(20) { if (!first.isFinishing) { idle(); Thread.sleep(20) } }
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(first).nextStartedActivity).setup().get()
        idle()
        assertEquals(R.style.BaseHomeTheme_Extras_Colors_DarkText, root.themeProvider.homeTheme)
        assertEquals(home.getColor(R.color.on_wallpaper_dark), (shownText(home.findViewById(R.id.recycler_view), "Camera")).currentTextColor)
    }

    @Test
    fun theDarkBackgroundAndTheBlackSwitchAreStoredAndHomeIsRecreatedDark() {
        val first = startHomeWithFavourites()
        openSettings()
        tapRow("Appearance")
        tapRow("Background color")
        tapSheetItem("Dark")
        tapSheetItem("Pure black in dark mode")
        // The current mode is left out of the sheet; it completes when it closes.
        settings.get().onBackPressed()
        idle()
        assertEquals(2, prefs.getInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", 0))
        assertEquals(true, prefs.getBoolean("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", false))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        val home = root.activityStack.mapNotNull { it.get() }.filterIsInstance<HomeActivity>().last()
        assertNotSame(first, home)
        assertEquals(Configuration.UI_MODE_NIGHT_YES, home.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        assertEquals(R.style.BaseHomeTheme_Extras_Colors_Black, root.themeProvider.homeTheme)
        // Settings shows the dark theme too.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, settings.get().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }

    /** With pure black on, the sheet shows its switch on: another mode (one that keeps the night mode, so settings is not recreated) keeps it, unticking it alone turns it off. */
    @Test
    fun pureBlackStaysOnWhenAnotherModeIsPickedAndTurnsOffWhenUnticked() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", true).commit()
        startHomeWithFavourites()
        openSettings()
        tapRow("Appearance")
        tapRow("Background color")
        tapSheetItem("Follow system and wallpaper")
        settings.get().onBackPressed()
        idle()
        assertEquals(3, prefs.getInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", 0))
        assertEquals(true, prefs.getBoolean("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", false))
        tapRow("Background color")
        tapSheetItem("Pure black in dark mode")
        settings.get().onBackPressed()
        idle()
        assertEquals(3, prefs.getInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", 0))
        assertEquals(false, prefs.getBoolean("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", true))
    }
}
