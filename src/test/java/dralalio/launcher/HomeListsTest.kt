package dralalio.launcher

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.purchase.DragHandleTutorial
import app.purchase.ItemInfoId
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
import java.util.concurrent.Executors

/**
 * Home lists: a long press on an app opens its popup, whose edit button opens the app's details card; the card
 * adds the app to the favourites on home, hides it from the drawer, renames it (and restores its name) and uninstalls it;
 * its Edit favorites stores the apps ticked and unticked there.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeListsTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /** Lets the looper run until [done] holds (the app's work on the IO dispatcher included). */
    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    /** The labels of the app rows the list shows, top to bottom. */
    private fun rowLabels(decor: View): List<String> =
        findShown(decor.findViewById(R.id.recycler_view)) { it is TextView }.map { (it as TextView).text.toString() }

    /** Long-presses the row of [label] in the list shown now and taps the popup's edit button: the details card. */
    private fun openDetails(decor: View, label: String) {
        var row: View = shownText(decor.findViewById(R.id.recycler_view), label)
        while ((row.parent as View).id != R.id.recycler_view) row = row.parent as View
        assertTrue(row.performLongClick())
        await { findShown(decor) { it.id == R.id.edit_view }.isNotEmpty() }
        findShown(decor) { it.id == R.id.edit_view }.single().performClick()
        await { findShown(decor) { it is TextView && it.text.toString() == "Edit icon or name" }.isNotEmpty() }
    }

    private fun tap(decor: View, text: String) {
        var view: View = shownText(decor, text)
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        idle()
    }

    private fun drawer(root: LauncherRoot) {
        root.homeScreen.showSwipeSettings()
        idle()
    }

    /** Adds [labels] to the favourites, in this order, through each app's details card. */
    private fun addFavourites(activity: HomeActivity, root: LauncherRoot, vararg labels: String) {
        for (label in labels) {
            drawer(root)
            openDetails(activity.window.decorView, label)
            tap(activity.window.decorView, "Add to favorites")
            activity.onBackPressed()
            idle()
        }
    }

    /** The favourites feed (4) as the Feed table holds it, read off the main thread as Room asks. */
    private fun favouritesFeed(root: LauncherRoot): List<ItemInfoId> =
        Executors.newSingleThreadExecutor().submit<List<ItemInfoId>> {
            root.database.changeNotifier().getItemsByIdAndType(4, 0)
        }.get()

    /** [activity] finishes and a new home activity starts, as when home is opened again. */
    private fun newHome(activity: HomeActivity): HomeActivity {
        activity.finish()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(activity.packageName)
        return Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get().also { idle() }
    }

    /** Notes and Mail made favourites, then Notes' card's Edit favorites opened on home. */
    private fun editFavourites(activity: HomeActivity, root: LauncherRoot) {
        addFavourites(activity, root, "Notes", "Mail")
        openDetails(activity.window.decorView, "Notes")
        tap(activity.window.decorView, "Edit favorites")
        activity.onBackPressed()
    }

    @Test
    fun favouritesAddedFromTheDetailsCardShowOnHomeInOrderAndStay() {
        val activity = startHome()
        val root = LauncherApplication.obtainRootScreen(activity)!!
        val decor = activity.window.decorView
        addFavourites(activity, root, "Notes", "Mail")
        // Adding a favourite goes home, which shows both in the order they were added.
        assertEquals(listOf("Notes", "Mail"), rowLabels(decor).filter { it in listOf("Notes", "Mail") })
        assertEquals(root.actionMenu.favorites.items.map { it.id }, favouritesFeed(root))

        // A new home activity shows the same favourites in the same order.
        val again = newHome(activity)
        assertEquals(listOf("Notes", "Mail"), rowLabels(again.window.decorView).filter { it in listOf("Notes", "Mail") })
    }

    @Test
    fun favouritesDraggedIntoAnotherOrderKeepItInTheFeedAndOnHome() {
        val activity = startHome()
        val root = LauncherApplication.obtainRootScreen(activity)!!
        val decor = activity.window.decorView
        // A favourite's card offers to edit the favourites: their rows come first, with drag handles.
        editFavourites(activity, root)
        val added = root.actionMenu.favorites.items.map { it.id }
        await { root.homeScreen.itemAdapter.getItems().count { it is DragHandleTutorial && it.showHandles } == 2 }
        val recycler = decor.findViewById<RecyclerView>(R.id.recycler_view)
        val (from, to) = root.homeScreen.itemAdapter.getItems().withIndex()
            .filter { (_, item) -> item is DragHandleTutorial && item.showHandles }.map { it.index }
        val holder = recycler.findViewHolderForAdapterPosition(from)!!
        assertTrue(root.homeScreen.itemTouchHelper.getMovementFlags(recycler, holder) != 0)
        // The drag of the first handle onto the second row, as ItemTouchHelper reports it.
        assertTrue(root.homeScreen.itemTouchHelper.onMove(recycler, holder, recycler.findViewHolderForAdapterPosition(to)!!))
        idle()
        assertEquals(added.reversed(), root.actionMenu.favorites.items.map { it.id })
        activity.onBackPressed()
        await { rowLabels(decor).filter { it in listOf("Notes", "Mail") } == listOf("Mail", "Notes") }
        assertEquals(listOf("Mail", "Notes"), rowLabels(decor).filter { it in listOf("Notes", "Mail") })
        await { favouritesFeed(root) == added.reversed() }
        assertEquals(added.reversed(), favouritesFeed(root))

        val again = newHome(activity)
        assertEquals(listOf("Mail", "Notes"), rowLabels(again.window.decorView).filter { it in listOf("Notes", "Mail") })
    }

    @Test
    fun appsTickedAndUntickedInEditFavoritesAreStoredAndShowOnHome() {
        val activity = startHome()
        val root = LauncherApplication.obtainRootScreen(activity)!!
        val decor = activity.window.decorView
        editFavourites(activity, root)
        // Camera ticked among the suggestions, then Mail unticked in the current selection (their first rows).
        for (label in listOf("Camera", "Mail")) {
            await { rowLabels(decor).contains(label) }
            var row = findShown(decor.findViewById(R.id.recycler_view)) { it is TextView && it.text.toString() == label }.first()
            while (!row.isClickable) row = row.parent as View
            row.performClick()
            // Each change is stored before the next (the feed's saves run on their own threads).
            await { favouritesFeed(root) == root.actionMenu.favorites.items.map { it.id } }
        }
        activity.onBackPressed()
        await { rowLabels(decor).containsAll(listOf("Notes", "Camera")) && "Mail" !in rowLabels(decor) }
        assertEquals(listOf("Notes", "Camera"), rowLabels(decor).filter { it in listOf("Notes", "Mail", "Camera") })
        val chosen = listOf("Notes", "Camera").map { label -> root.launcherModel.getAllItems().single { it.getTitle() == label }.id }
        assertEquals(chosen, favouritesFeed(root))
    }

    @Test
    fun aHiddenAppLeavesTheDrawerAndIsListedUnderHiddenApps() {
        val activity = startHome()
        val root = LauncherApplication.obtainRootScreen(activity)!!
        val decor = activity.window.decorView
        drawer(root)
        openDetails(decor, "Camera")
        tap(decor, "Hide from app list")
        activity.onBackPressed()
        await { "Camera" !in rowLabels(decor) }
        assertTrue(rowLabels(decor).toString(), "Camera" !in rowLabels(decor) && "Mail" in rowLabels(decor))

        root.homeScreen.launchSettings()
        await { "Camera" in rowLabels(decor) }
        assertEquals(listOf("Hidden apps", "Camera"), rowLabels(decor).filter { it == "Hidden apps" || it == "Camera" })
    }

    @Test
    fun theDetailsCardRenamesAnAppAndRestoresItsName() {
        val activity = startHome()
        val root = LauncherApplication.obtainRootScreen(activity)!!
        val decor = activity.window.decorView
        drawer(root)
        openDetails(decor, "Weather")
        val header = findShown(decor) { it.id == R.id.header_text_view && it is EditText }.single() as EditText
        header.requestFocus()
        await { header.hint == "Weather" }
        header.setText("Wetter")
        activity.onBackPressed()
        await { "Wetter" in rowLabels(decor) }
        assertTrue(rowLabels(decor).toString(), "Wetter" in rowLabels(decor) && "Weather" !in rowLabels(decor))

        openDetails(decor, "Wetter")
        val header2 = findShown(decor) { it.id == R.id.header_text_view && it is EditText }.single() as EditText
        header2.requestFocus()
        await { header2.hint == "Weather" }
        findShown(decor) { it.id == R.id.restore_button }.single().performClick()
        assertEquals("Weather", header2.text.toString())
        activity.onBackPressed()
        await { "Weather" in rowLabels(decor) }
        assertTrue(rowLabels(decor).toString(), "Weather" in rowLabels(decor) && "Wetter" !in rowLabels(decor))
    }

    @Test
    fun theDetailsCardAsksTheSystemToUninstallTheApp() {
        val activity = startHome()
        val root = LauncherApplication.obtainRootScreen(activity)!!
        val decor = activity.window.decorView
        drawer(root)
        openDetails(decor, "Zeitung")
        tap(decor, "Uninstall")
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, started.action)
        assertEquals("package:com.example.zeitung", started.dataString)
    }
}
