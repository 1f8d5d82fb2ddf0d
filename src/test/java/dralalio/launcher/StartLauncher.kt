package dralalio.launcher

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.os.Process
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.time.Duration

/**
 * The start command (README): the host's part only. It installs the sample apps of a small file into the shadow package
 * manager (the device's installed apps), starts the app from its manifest (the application, then the home activity, or
 * the activity named by -Dstart.activity with -Dstart.extras=key=value,...), lets the looper run, prints the texts on
 * screen and saves a screenshot under target/. Surefire runs it only when named: -Dtest=StartLauncher.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartLauncher {

    @Test
    fun start() {
        installSampleApps(File(System.getProperty("start.apps") ?: "src/test/resources/sample-apps.txt"))
        val context = RuntimeEnvironment.getApplication()
        // -Dstart.backend=URL: the app's backend calls go to that server (the replacement backend of stubs/).
        System.getProperty("start.backend")?.let {
            android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(dralalio.launcher.backend.BackendUrlInterceptor.KEY, it).commit()
        }
        val named = System.getProperty("start.activity").orEmpty()
        val intent = if (named.isEmpty()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(context.packageName)
        } else {
            Intent().setClassName(context.packageName, named)
        }
        System.getProperty("start.extras").orEmpty().split(',').filter { '=' in it }.forEach {
            intent.putExtra(it.substringBefore('='), it.substringAfter('='))
        }
        val component = intent.component ?: context.packageManager.resolveActivity(intent, 0)!!.activityInfo
            .let { ComponentName(it.packageName, it.name) }
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(component.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(activityClass, intent.setComponent(component)).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        val root = activity.window.decorView
        println("== ${component.className}")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The system draws the wallpaper behind a window that shows it; Robolectric has none, so a plain dark one stands for it.
        if (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER != 0) canvas.drawColor(Color.rgb(0x30, 0x40, 0x50))
        root.draw(canvas)
        val file = File("target/screenshot-${component.className.substringAfterLast('.')}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

/** Installs the apps of [file] (package | launcher activity | label per line) as the device's installed apps. */
internal fun installSampleApps(file: File) {
    val context = RuntimeEnvironment.getApplication()
    val packageManager = shadowOf(context.packageManager)
    val launcherApps = shadowOf(context.getSystemService(LauncherApps::class.java))
    file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
        val (pkg, activityName, label) = line.split('|').map { it.trim() }
        val app = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = label
            enabled = true
            uid = Process.myUid()
        }
        packageManager.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = app
            versionName = "1.0"
        })
        val component = ComponentName(pkg, activityName)
        val info = packageManager.addActivityIfNotPresent(component).apply {
            nonLocalizedLabel = label
            applicationInfo = app
        }
        packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
        launcherApps.addActivity(Process.myUserHandle(), launcherActivityInfo(info))
    }
}

private fun launcherActivityInfo(info: ActivityInfo): LauncherActivityInfo {
    val internal = LauncherActivityInfoInternal(info, IncrementalStatesInfo(false, 1f, 0L), Process.myUserHandle())
    return ReflectionHelpers.callConstructor(
        LauncherActivityInfo::class.java,
        ClassParameter.from(android.content.Context::class.java, RuntimeEnvironment.getApplication()),
        ClassParameter.from(LauncherActivityInfoInternal::class.java, internal)
    )
}

/**
 * Installs the sample apps, starts the home activity, waits until the first start is stored and accepts the first-start
 * dialog, as a user does; returns the home activity that starts again after it.
 */
internal fun startHome(): dralalio.launcher.ui.HomeActivity {
    installSampleApps(File("src/test/resources/sample-apps.txt"))
    val context = RuntimeEnvironment.getApplication()
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(context.packageName)
    val activity = Robolectric.buildActivity(dralalio.launcher.ui.HomeActivity::class.java, intent).setup().get()
    val root = dralalio.launcher.core.LauncherApplication.obtainRootScreen(context)!!
    val deadline = System.currentTimeMillis() + 20_000
    while (dralalio.launcher.core.BootManager.readBootState(root.preferences) != 1 && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
    shownText(activity.window.decorView, context.getString(R.string.terms_positive)).performClick()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    val restart = shadowOf(activity).nextStartedActivity
    val home = Robolectric.buildActivity(dralalio.launcher.ui.HomeActivity::class.java, restart).setup().get()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    return home
}

/** The shown views of [root] that pass [test], in drawing order. */
internal fun findShown(root: View, test: (View) -> Boolean): List<View> {
    val found = mutableListOf<View>()
    fun walk(view: View) {
        if (!view.isShown) return
        if (test(view)) found.add(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(root)
    return found
}

/**
 * Whether hiding [under] leaves every pixel of [decor] within [area] (all of it unless given) as it was, that is,
 * whether what lies above [under] covers it there. [under] is shown again afterwards.
 */
internal fun hidingLeavesPixels(decor: View, under: View, area: Rect = Rect(0, 0, decor.width, decor.height)): Boolean {
    val shot = { Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
        .let { Bitmap.createBitmap(it, area.left, area.top, area.width(), area.height()) } }
    val before = shot()
    under.visibility = View.INVISIBLE
    val after = shot()
    under.visibility = View.VISIBLE
    return before.sameAs(after)
}

/** The shown text view of [root] that reads [text]. */
internal fun shownText(root: View, text: String): TextView =
    findShown(root) { it is TextView && it.text.toString() == text }.single() as TextView

/** Scrolls [list] half a page at a time (the looper running in between) until the row titled [title] shows, and taps that row. */
internal fun tapListRow(list: RecyclerView, title: String) {
    val idle = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
    for (i in 0 until 30) {
        if (findShown(list) { it is TextView && it.text.toString() == title }.isNotEmpty()) break
        list.scrollBy(0, list.height / 2)
        idle()
    }
    var row: View = shownText(list, title)
    while (row.parent !is RecyclerView) row = row.parent as View
    row.performClick()
    idle()
}

/** A drag along home's letter scrollbar at the right edge, which opens the list of all apps. */
internal fun openAllApps(activity: Activity) {
    val scrollView = activity.findViewById<View>(R.id.scroll_view)
    val x = scrollView.width - 10f
    val y = scrollView.height / 2f
    val time = android.os.SystemClock.uptimeMillis()
    listOf(MotionEvent.ACTION_DOWN to 0L, MotionEvent.ACTION_MOVE to 250L, MotionEvent.ACTION_UP to 500L).forEach { (action, at) ->
        scrollView.dispatchTouchEvent(MotionEvent.obtain(time, time + at, action, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    }
}

/**
 * Back until [settings] finishes; [home] comes to the front again, restarted when it asked for that. Returns home's
 * controller now (a new one after a restart).
 */
internal fun backToHome(settings: org.robolectric.android.controller.ActivityController<*>,
                        home: org.robolectric.android.controller.ActivityController<dralalio.launcher.ui.HomeActivity>)
        : org.robolectric.android.controller.ActivityController<dralalio.launcher.ui.HomeActivity> {
    val idle = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
    while (!settings.get().isFinishing) { settings.get().onBackPressed(); idle() }
    settings.pause().stop().destroy()
    home.start().resume()
    idle()
    if (!home.get().isFinishing) return home
    val intent = shadowOf(home.get()).nextStartedActivity
    home.pause().stop().destroy()
    return Robolectric.buildActivity(dralalio.launcher.ui.HomeActivity::class.java, intent).setup().also { idle() }
}
