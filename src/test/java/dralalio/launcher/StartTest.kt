package dralalio.launcher

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import dralalio.launcher.core.BootManager
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors

/**
 * The start: the manifest's home activity boots the root, the first start stores the installed apps, home shows
 * the clock tile and one drag on the letter scrollbar shows the apps, and a second boot keeps the stored start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    @Test
    fun homeActivityBootsTheRootAndStoresTheInstalledApps() {
        installSampleApps(File("src/test/resources/sample-apps.txt"))
        val context = RuntimeEnvironment.getApplication()
        assertTrue(context is LauncherApplication)
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(context.packageName)
        assertEquals(HomeActivity::class.java.name, context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)

        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.window.decorView.isShown)

        val root = LauncherApplication.obtainRootScreen(context)!!
        // The first-start work loads the apps on the IO dispatcher and marks the setup done on the main thread.
        val deadline = System.currentTimeMillis() + 20_000
        while (BootManager.readBootState(root.preferences) != 1 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(1, BootManager.readBootState(root.preferences))
        // Room refuses main-thread reads, as the app's own code does them off it.
        val packages = Executors.newSingleThreadExecutor().submit<List<String>> {
            root.database.launcherDao().getAllRecords().map { it.packageName }
        }.get()
        assertTrue(packages.toString(), packages.containsAll(listOf("com.example.mail", "com.example.notes", "com.example.zeitung")))

        // Home: the at-a-glance tile shows the date.
        val date = activity.findViewById<TextView>(R.id.date)
        assertTrue(date.isShown && date.text.isNotBlank())

        // A drag along the letter scrollbar at the right edge opens the list of all apps.
        openAllApps(activity)
        val labels = findShown(activity.findViewById(R.id.recycler_view)) { it is TextView }.map { (it as TextView).text.toString() }
        assertTrue(labels.toString(), labels.containsAll(listOf("Camera", "Mail", "Notes", "Weather", "Zeitung")))

        // The first-start dialog shows the terms; accepting them starts home again without it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        shownText(activity.window.decorView, "By tapping Accept you agree to the Privacy Policy and the Terms of Service.")
        // It covers home: home's list adds nothing to what shows.
        assertTrue(hidingLeavesPixels(activity.window.decorView, activity.findViewById(R.id.recycler_view)))
        shownText(activity.window.decorView, "Accept").performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(activity.isFinishing)
        assertNull(root.dialogManager.currentDialog)
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(findShown(home.window.decorView) { it is TextView && it.text.startsWith("By tapping") }.isEmpty())

        // A second boot on the same preferences and database does not redo the first start.
        val firstStart = root.preferences.getLong("dralalio.launcher.key.FIRST_START_TIME", 0)
        val second = BootManager(context).boot()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(second.dialogManager.currentDialog)
        assertEquals(firstStart, root.preferences.getLong("dralalio.launcher.key.FIRST_START_TIME", 0))
        assertEquals(430, root.preferences.getInt("dralalio.launcher.key.VERSION_NAME", 0))
    }

    @Test
    fun firstStartSetAsDefaultOpensHomeSettingsOnceTheStatusBarShowsAgain() {
        installSampleApps(File("src/test/resources/sample-apps.txt"))
        val context = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(context.packageName)
        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // The system reports the dialog's full screen, then the status bar shown again (the user pulled it down).
        val decor = activity.window.decorView
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        decor.dispatchSystemUiVisibilityChanged(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shownText(decor, "Set as default home app").performClick()
        assertEquals(android.provider.Settings.ACTION_HOME_SETTINGS, shadowOf(activity).nextStartedActivity?.action)
    }
}
