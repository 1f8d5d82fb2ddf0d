package dralalio.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.AssetManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import app.purchase.GrayscaleBitmapDrawable
import dralalio.launcher.core.BootManager
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.icon.ApplyIconPackActivity
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPackageManager
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors

/**
 * Fonts and icon packs: an icon pack installed on the device (its appfilter maps Camera and Mail) is applied
 * from the look settings' picker and from ApplyIconPackActivity and reset with "None"; a custom icon for one app, chosen
 * from the pack's icons, survives a restart; the font chosen in the look settings is the typeface of home's labels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IconFontTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private val root get() = LauncherApplication.obtainRootScreen(context)!!
    private lateinit var home: ActivityController<HomeActivity>
    private lateinit var settings: ActivityController<SettingsActivity>
    private val labels = listOf("Camera", "Mail", "Notes", "Weather", "Zeitung")

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Lets the looper and the background work run until [done]. */
    private fun waitFor(done: () -> Boolean) {
        repeat(400) { if (!done()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }
        idle()
    }

    /**
     * The host's part: an icon pack app as a store installs it, an APK (packed by aapt) whose res/xml/appfilter maps
     * Camera to a red and Mail to a blue drawable and whose res/xml/drawable lists its icons; its activity answers the
     * first icon-pack action.
     */
    private fun installIconPack() {
        val pkg = "com.example.iconpack"
        val dir = File("target/iconpack").apply { File(this, "res/xml").mkdirs(); File(this, "res/drawable").mkdirs() }
        File(dir, "AndroidManifest.xml").writeText("""<manifest package="$pkg"/>""")
        File(dir, "res/xml/appfilter.xml").writeText("""<resources>
            <item component="ComponentInfo{com.example.camera/com.example.camera.CameraActivity}" drawable="camera_red"/>
            <item component="ComponentInfo{com.example.mail/com.example.mail.InboxActivity}" drawable="mail_blue"/>
            </resources>""")
        File(dir, "res/xml/drawable.xml").writeText("""<resources><category title="Apps"/>
            <item drawable="camera_red"/><item drawable="mail_blue"/><item drawable="notes_green"/></resources>""")
        for ((name, color) in listOf("camera_red" to Color.RED, "mail_blue" to Color.BLUE, "notes_green" to Color.GREEN)) {
            val bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            File(dir, "res/drawable/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", "AndroidManifest.xml", "-S", "res", "-F", "pack.apk")
            .directory(dir).inheritIO().start()
        assertEquals(0, aapt.waitFor())
        val apk = File(dir, "pack.apk").absolutePath
        val app = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "Sample Pack"; sourceDir = apk; publicSourceDir = apk }
        val packageManager = shadowOf(context.packageManager)
        packageManager.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
        val activity = ComponentName(pkg, "$pkg.IconPackActivity")
        packageManager.addActivityIfNotPresent(activity).applicationInfo = app
        packageManager.addIntentFilterForActivity(activity, IntentFilter(context.resources.getStringArray(R.array.icon_pack_launchers)[0]))
        // The pack's resources as the system loads them from its APK.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance().apply { addAssetPath(apk) }
        ShadowPackageManager.resources[pkg] = Resources(assets, context.resources.displayMetrics, context.resources.configuration)
    }

    /** The sample apps and the icon pack installed, home started and its first start done, every sample app a favourite. */
    private fun startHome(): HomeActivity {
        installSampleApps(File("src/test/resources/sample-apps.txt"))
        installIconPack()
        // The system creates the manifest's providers as the app starts; androidx-startup's starts WorkManager (once).
        try { WorkManager.getInstance(context) } catch (e: IllegalStateException) {
            Robolectric.setupContentProvider(InitializationProvider::class.java, "dralalio.launcher.androidx-startup")
        }
        home = Robolectric.buildActivity(HomeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(context.packageName)).setup()
        waitFor { BootManager.readBootState(root.preferences) == 1 }
        root.actionMenu.favorites.addItems(root.launcherModel.getAllItems().filter { it.getTitleText() in labels })
        waitFor { colours().size == labels.size }
        return home.get()
    }

    private fun rowOf(view: View): View {
        var row = view
        while (row.parent !is RecyclerView) row = row.parent as View
        return row
    }

    /** The colour in the middle of each favourite's icon on home. */
    private fun colours(): Map<String, Int> = findShown(home.get().findViewById(R.id.recycler_view)) {
        it is TextView && it.text.toString() in labels
    }.mapNotNull { label ->
        val icon = findShown(rowOf(label)) { (it as? ImageView)?.drawable is GrayscaleBitmapDrawable }.firstOrNull() as ImageView?
        val bitmap = (icon?.drawable as GrayscaleBitmapDrawable?)?.bitmap ?: return@mapNotNull null
        (label as TextView).text.toString() to bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
    }.toMap()

    /** Taps the shown text [text] of [activity] where it takes taps (a sheet's row or button). */
    private fun tap(activity: android.app.Activity, text: String) {
        waitFor { findShown(activity.window.decorView) { it is TextView && it.text.toString() == text }.isNotEmpty() }
        var view: View = shownText(activity.window.decorView, text)
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        idle()
    }

    /** Home's settings action, then the look settings and their row [row]. */
    private fun openLookSettings(row: String) {
        home.get().openSettings()
        val intent = shadowOf(home.get()).nextStartedActivity
        home.pause().stop()
        settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
        idle()
        for (title in listOf("Appearance", row)) {
            val list = findShown(settings.get().window.decorView) { it is RecyclerView }.last() as RecyclerView
            tapListRow(list, title)
        }
    }

    /** Back until settings closes; home comes to the front again (restarted when it asked for that). */
    private fun backToHome() {
        home = backToHome(settings, home)
    }

    @Test
    fun theIconPackPickerRedrawsTheTwoMappedIconsAndNoneRestoresThem() {
        startHome()
        val before = colours()
        openLookSettings("Icon pack")
        tap(settings.get(), "Sample Pack")
        assertEquals("com.example.iconpack", root.preferences.getString("dralalio.launcher.key.ICON_PACK_PACKAGE", null))
        backToHome()
        waitFor { colours()["Camera"] == Color.RED }
        assertEquals(before + mapOf("Camera" to Color.RED, "Mail" to Color.BLUE), colours())

        openLookSettings("Icon pack")
        tap(settings.get(), "None")
        backToHome()
        waitFor { colours() == before }
        assertEquals(before, colours())
    }

    @Test
    fun applyIconPackActivityAppliesThePackNamedByItsExtraAndClosesWithoutAnInstalledOne() {
        startHome()
        val before = colours()
        // Without an installed pack of that name it closes and changes nothing.
        val unknown = Robolectric.buildActivity(ApplyIconPackActivity::class.java,
            Intent().putExtra("packageName", "com.example.missing")).setup()
        assertTrue(unknown.get().isFinishing)
        assertNull(root.preferences.getString("dralalio.launcher.key.ICON_PACK_PACKAGE", null))

        val apply = Robolectric.buildActivity(ApplyIconPackActivity::class.java,
            Intent().putExtra("packageName", "com.example.iconpack")).setup()
        // Its label is loaded in the background.
        waitFor { findShown(apply.get().window.decorView) { it is TextView && it.text == "Sample Pack" }.isNotEmpty() }
        apply.get().findViewById<View>(R.id.button_positive).performClick()
        assertTrue(apply.get().isFinishing)
        waitFor { colours()["Camera"] == Color.RED }
        assertEquals(before + mapOf("Camera" to Color.RED, "Mail" to Color.BLUE), colours())
    }

    @Test
    fun aCustomIconChosenFromThePackForOneAppSurvivesARestart() {
        startHome()
        val before = colours()
        // In the list of all apps: a long press on Notes, the popup's edit button, then the icon of its details sheet
        // opens the icon picker.
        openAllApps(home.get())
        idle()
        rowOf(shownText(home.get().findViewById(R.id.recycler_view), "Notes")).performLongClick()
        waitFor { home.get().window.decorView.findViewById<View>(R.id.edit_view)?.isShown == true }
        home.get().window.decorView.findViewById<View>(R.id.edit_view).performClick()
        idle()
        findShown(home.get().window.decorView) { it.id == R.id.icon_image_view && it.hasOnClickListeners() }.last().performClick()
        idle()
        tap(home.get(), "Sample Pack")
        // The pack's icons are listed in home's list; one tap sets it and home's favourites come back.
        tap(home.get(), "Notes Green")
        waitFor { colours()["Notes"] == Color.GREEN }
        assertEquals(before + mapOf("Notes" to Color.GREEN), colours())
        val stored = Executors.newSingleThreadExecutor().submit<List<String?>> {
            root.database.iconPackStore().iconPacks.map { it.iconResourceName }
        }.get()
        assertEquals(listOf("notes_green"), stored)

        // The process ends and the launcher starts again from its stored state.
        home.pause().stop().destroy()
        context.onTerminate()
        context.onCreate()
        home = Robolectric.buildActivity(HomeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(context.packageName)).setup()
        waitFor { colours().size == labels.size }
        assertEquals(before + mapOf("Notes" to Color.GREEN), colours())
    }

    @Test
    fun theFontChosenInTheLookSettingsIsTheTypefaceOfHomesLabels() {
        startHome()
        val workSans = root.textRenderer.fontSet.pick(false, false)
        assertNotEquals(Typeface.DEFAULT, workSans)
        assertSame(workSans, shownText(home.get().window.decorView, "Camera").typeface)
        openLookSettings("Font")
        tap(settings.get(), "System font")
        waitFor { root.preferences.getInt("dralalio.launcher.key.FONT_TYPE", -1) == 0 }
        backToHome()
        assertSame(Typeface.DEFAULT, shownText(home.get().window.decorView, "Camera").typeface)
    }

    @Test
    fun addingACustomFontWithoutProShowsTheProOfferInsteadOfTheFilePicker() {
        startHome()
        openLookSettings("Font")
        tap(settings.get(), "Add custom font")
        assertTrue(findShown(settings.get().window.decorView) { it is TextView && it.text == "Choose font file" }.isEmpty())
        val offer = findShown(settings.get().window.decorView) { it.id == R.id.button_positive }.last() as TextView
        assertTrue(offer.text.toString(), offer.text.startsWith("Get Pro"))
        offer.performClick()
        assertEquals("dralalio.launcher.purchase.ui.PurchaseProActivity", shadowOf(settings.get()).nextStartedActivity.component?.className)
    }
}
