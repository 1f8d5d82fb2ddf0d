package dralalio.launcher

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.IntentSender
import android.content.pm.ActivityInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.Intent
import android.content.pm.IPinItemRequest
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.purchase.ActionsDialogModel
import dralalio.launcher.core.BootManager
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.shortcut.AddItemActivity
import dralalio.launcher.shortcut.ShortcutPreviewScreen
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration
import java.util.concurrent.Executors

/**
 * Popup and shortcuts: an app's platform shortcuts reach the Shortcut table through the LauncherApps callback,
 * a long press on the app opens its popup listing them and a tap starts one, and a pin request confirmed in
 * AddItemActivity, or returned by a shortcut-config activity of the "Add shortcut" screen, puts the shortcut among the
 * launcher's items.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PopupTest.StartedShortcuts::class])
class PopupTest {

    /**
     * The system's side of LauncherApps.startShortcut and getShortcutConfigActivityIntent (Robolectric has neither):
     * records which shortcut was started, and hands out a sender that starts the config activity.
     */
    @Implements(LauncherApps::class)
    class StartedShortcuts : ShadowLauncherApps() {
        @Implementation
        override fun startShortcut(packageName: String, shortcutId: String, bounds: Rect?, options: Bundle?, user: UserHandle) {
            started.add("$packageName/$shortcutId")
        }

        @Implementation
        override fun getShortcutConfigActivityIntent(info: LauncherActivityInfo): IntentSender =
            PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(info.componentName), PendingIntent.FLAG_IMMUTABLE).intentSender

        /** Pins the app's shortcuts of [shortcutIds] and tells the launcher (Robolectric drops the others instead). */
        @Implementation
        override fun pinShortcuts(packageName: String, shortcutIds: List<String>, user: UserHandle) {
            val pinned = dynamic(packageName, user).filter { it.id in shortcutIds }.onEach { it.addFlags(ShortcutInfo.FLAG_PINNED) }
            ReflectionHelpers.callInstanceMethod<Unit>(ShadowLauncherApps::class.java, this, "shortcutsChanged",
                ClassParameter.from(String::class.java, packageName), ClassParameter.from(List::class.java, pinned))
        }

        /** Robolectric answers only queries for dynamic and pinned ones; the pinned shortcuts are those flagged pinned. */
        @Implementation
        override fun getShortcuts(query: LauncherApps.ShortcutQuery, user: UserHandle): List<ShortcutInfo>? =
            if (ReflectionHelpers.getField<Int>(query, "mQueryFlags") != LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED) super.getShortcuts(query, user)
            else dynamic(ReflectionHelpers.getField(query, "mPackage"), user).filter { it.isPinned }

        private fun dynamic(packageName: String, user: UserHandle) = super.getShortcuts(LauncherApps.ShortcutQuery()
            .setPackage(packageName).setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC or LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED), user)!!

        companion object {
            val started = mutableListOf<String>()
        }
    }

    init { StartedShortcuts.started.clear() }

    private val context = RuntimeEnvironment.getApplication()
    private val launcherApps get() = shadowOf(context.getSystemService(LauncherApps::class.java))

    private fun idle() = repeat(3) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(200)
    }

    private fun shortcut(pkg: String, activity: String, id: String, label: String, rank: Int): ShortcutInfo =
        ShortcutInfo.Builder(object : ContextWrapper(context) { override fun getPackageName() = pkg }, id).setShortLabel(label).setRank(rank)
            .setActivity(ComponentName(pkg, activity))
            .setIntent(Intent(Intent.ACTION_VIEW).setPackage(pkg))
            .build()

    /** A dynamic shortcut of Mail, flagged as the system flags it; the launcher is told through its LauncherApps callback. */
    private fun addMailShortcut(id: String, label: String, rank: Int) {
        launcherApps.setHasShortcutHostPermission(true)
        val info = shortcut("com.example.mail", "com.example.mail.InboxActivity", id, label, rank)
        info.addFlags(ShortcutInfo.FLAG_DYNAMIC)
        launcherApps.addDynamicShortcut(info)
    }

    private fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit<T> { block() }.get()

    private fun rowOf(view: View): View {
        var row = view
        while (row.parent !is RecyclerView) row = row.parent as View
        return row
    }

    @Test
    fun anUpgradeSyncsThePlatformShortcutsIntoTheShortcutTableAtBoot() {
        // Published before the launcher runs, so no callback tells it: the first start stores none.
        addMailShortcut("compose", "Compose", 0)
        addMailShortcut("search", "Search mail", 1)
        val root = LauncherApplication.obtainRootScreen(startHome())!!
        assertTrue(offMain { root.database.shortcutDao().getAllShortcuts() }.isEmpty())

        // An upgrade from a version before 390 syncs the shortcuts of every stored app at boot.
        root.preferences.edit().putInt("dralalio.launcher.key.VERSION_NAME", 385).commit()
        BootManager(context).boot()
        idle()
        val rows = offMain { root.database.shortcutDao().getAllShortcuts() }.sortedBy { it.targetUri }
        // Columns: package_name, class_name, shortcut_id, label; flags 4 = dynamic, 2 = pinned.
        assertEquals(listOf("compose", "search"), rows.map { it.targetUri })
        assertEquals(listOf("Compose", "Search mail"), rows.map { it.intentAction })
        rows.forEach {
            assertEquals("com.example.mail", it.label)
            assertEquals("com.example.mail.InboxActivity", it.packageName)
            assertEquals(4, it.iconRes and 6)
        }
    }

    @Test
    fun longPressingAnAppOpensItsPopupWithItsShortcutsAndATapStartsOne() {
        val activity = startHome()
        val root = LauncherApplication.obtainRootScreen(activity)!!
        // The LauncherApps callback of the changed package syncs them into the Shortcut table, which the popup reads.
        addMailShortcut("compose", "Compose", 0)
        addMailShortcut("search", "Search mail", 1)
        idle()
        openAllApps(activity)

        assertTrue(rowOf(shownText(activity.findViewById(R.id.recycler_view), "Mail")).performLongClick())
        idle()
        assertTrue(root.dialogManager.currentDialog is ActionsDialogModel)
        val decor = activity.window.decorView
        shownText(decor, "Search mail")
        rowOf(shownText(decor, "Compose")).performClick()
        idle()
        assertEquals(listOf("com.example.mail/compose"), StartedShortcuts.started)
    }

    @Test
    fun addingAShortcutFromItsCardPinsItAmongTheLaunchersItems() {
        val activity = startHome()
        val root = LauncherApplication.obtainRootScreen(activity)!!
        addMailShortcut("search", "Search mail", 1)
        idle()
        openAllApps(activity)
        rowOf(shownText(activity.findViewById(R.id.recycler_view), "Mail")).performLongClick()
        idle()
        // The shortcut's own popup, its card, and there "Add shortcut".
        val decor = activity.window.decorView
        rowOf(shownText(decor, "Search mail")).performLongClick()
        idle()
        findShown(decor) { it.id == R.id.edit_view }.single().performClick()
        idle()
        rowOf(shownText(decor, context.getString(R.string.app_options_shortcut_add))).performClick()
        idle()
        assertEquals(2, offMain { root.database.shortcutDao().getAllShortcuts() }.single().iconRes and 2)
        assertTrue(root.launcherModel.getAllItems().any { it.getTitle() == "Search mail" })
    }

    /** A pin request for New note of Notes; the system's side: accepting pins the shortcut and tells the launcher. */
    private class PinRequest(launcherApps: ShadowLauncherApps, shortcut: ShortcutInfo) {
        var accepted = false
        val request: LauncherApps.PinItemRequest = ReflectionHelpers.callConstructor(LauncherApps.PinItemRequest::class.java,
            ClassParameter.from(IPinItemRequest::class.java, object : IPinItemRequest.Stub() {
                override fun isValid() = !accepted
                override fun accept(options: Bundle?): Boolean {
                    accepted = true
                    shortcut.addFlags(ShortcutInfo.FLAG_PINNED)
                    launcherApps.addDynamicShortcut(shortcut)
                    return true
                }
                override fun getShortcutInfo() = shortcut
                override fun getAppWidgetProviderInfo() = null
                override fun getExtras() = null
            }),
            ClassParameter.from(Int::class.javaPrimitiveType, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT))
    }

    private fun newNoteRequest(): PinRequest {
        launcherApps.setHasShortcutHostPermission(true)
        return PinRequest(launcherApps, shortcut("com.example.notes", "com.example.notes.NotesActivity", "new_note", "New note", 0))
    }

    /** The pinned shortcut is in the Shortcut table and among the launcher's items. */
    private fun assertNewNotePinned(root: LauncherRoot) {
        val row = offMain { root.database.shortcutDao().getAllShortcuts() }.single()
        assertEquals("new_note", row.targetUri)
        assertEquals(2, row.iconRes and 2)
        assertTrue(root.launcherModel.getAllItems().any { it.getTitle() == "New note" })
    }

    @Test
    fun aPinRequestConfirmedInAddItemActivityAddsTheShortcut() {
        val root = LauncherApplication.obtainRootScreen(startHome())!!
        val pin = newNoteRequest()
        val intent = Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT).setPackage(context.packageName)
            .putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, pin.request)
        assertEquals(AddItemActivity::class.java.name, context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)

        val add = Robolectric.buildActivity(AddItemActivity::class.java, intent).setup().get()
        idle()
        shownText(add.window.decorView, "New note")
        add.findViewById<View>(R.id.button_positive).performClick()
        idle()

        assertTrue(pin.accepted)
        val started = shadowOf(add).nextStartedActivity
        assertEquals(Intent.CATEGORY_HOME, started.categories.single())
        assertNewNotePinned(root)
        // Back on home, the all-apps list shows the shortcut among the apps; a tap starts it, and its card removes it.
        val home = Robolectric.buildActivity(HomeActivity::class.java, started).setup().get()
        idle()
        openAllApps(home)
        val row = rowOf(shownText(home.findViewById(R.id.recycler_view), "New note"))
        row.performClick()
        idle()
        assertEquals(listOf("com.example.notes/new_note"), StartedShortcuts.started)
        row.performLongClick()
        idle()
        val decor = home.window.decorView
        findShown(decor) { it.id == R.id.edit_view }.single().performClick()
        idle()
        rowOf(shownText(decor, "Remove shortcut")).performClick()
        idle()
        shownText(decor, "Remove this shortcut?")
        var okay: View = shownText(decor, context.getString(R.string.button_okay))
        while (!okay.isClickable) okay = okay.parent as View
        okay.performClick()
        idle()
        assertTrue(offMain { root.database.shortcutDao().getAllShortcuts() }.isEmpty())
        assertTrue(root.launcherModel.getAllItems().none { it.getTitle() == "New note" })
    }

    @Test
    fun aShortcutConfigActivityOfTheAddShortcutScreenAddsItsShortcut() {
        val activity = startHome()
        val root = LauncherApplication.obtainRootScreen(activity)!!
        val info = ActivityInfo().apply {
            packageName = "com.example.notes"
            name = "com.example.notes.NewNoteShortcut"
            nonLocalizedLabel = "Note shortcut"
            applicationInfo = context.packageManager.getApplicationInfo(packageName, 0)
        }
        val internal = LauncherActivityInfoInternal(info, IncrementalStatesInfo(false, 1f, 0L), Process.myUserHandle())
        launcherApps.addShortcutConfigActivity(Process.myUserHandle(), ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
            ClassParameter.from(Context::class.java, context), ClassParameter.from(LauncherActivityInfoInternal::class.java, internal)))

        // What the Features settings' "Add shortcut" entry does.
        root.homeScreen.pushScreen(ShortcutPreviewScreen(root))
        idle()
        val decor = activity.window.decorView
        shownText(decor, "Notes")
        rowOf(shownText(decor, "Note shortcut")).performClick()
        idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ComponentName("com.example.notes", "com.example.notes.NewNoteShortcut"), started.intent.component)

        // The config activity answers with a pin request, which the launcher accepts.
        val pin = newNoteRequest()
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, pin.request))
        idle()
        assertTrue(pin.accepted)
        assertNewNotePinned(root)

        // An older config activity answers with the legacy extras, naming the icon by a resource only (a drawable of the
        // launcher: the sample apps have none): the intent shortcut is stored with its icon and listed.
        rowOf(shownText(decor, "Note shortcut")).performClick()
        idle()
        val legacy = Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Quick note")
            .putExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent("com.example.notes.QUICK").setPackage("com.example.notes"))
            .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_add_24dp))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, legacy)
        idle()
        assertTrue(root.launcherModel.getAllItems().any { it.getTitle() == "Quick note" })
        assertTrue(offMain { root.database.shortcutDao().getAllShortcuts() }.single { it.intentAction == "Quick note" }.payload != null)
    }
}
