package dralalio.launcher

import android.content.Intent
import android.os.Looper
import dralalio.launcher.core.BootManager
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.Executors

/** The start (issue 3): the manifest's home activity boots the root, and the first start stores the installed apps. */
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
    }
}
