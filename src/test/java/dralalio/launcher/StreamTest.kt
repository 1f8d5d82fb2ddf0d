package dralalio.launcher

import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import dralalio.launcher.backend.BackendUrlInterceptor
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.stream.StreamActivity
import dralalio.launcher.stream.StreamAdapter
import dralalio.launcher.stream.VoteResultsView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.Executors

/** News stream: posts and votes from the replacement backend over its WebSocket, cached in the database. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StreamTest {

    private val state: File = Files.createTempDirectory("stream-state").toFile()
    private val data: File = Files.createTempDirectory("stream-data").toFile().also { dir ->
        File("stubs/backend-data").listFiles()!!.forEach { it.copyTo(File(dir, it.name)) }
    }
    private var backend: Process? = null
    private var port = 0

    @After
    fun stopBackend() {
        backend?.destroy()
        state.deleteRecursively()
        data.deleteRecursively()
    }

    private fun startBackend() {
        port = ServerSocket(0).use { it.localPort }
        backend = ProcessBuilder("python3", "stubs/backend.py", "--port", "$port", "--state", state.path, "--data", data.path)
            .redirectErrorStream(true).redirectOutput(File(state, "log.txt")).start()
        repeat(100) {
            try { Socket("127.0.0.1", port).close(); return } catch (e: java.io.IOException) { Thread.sleep(100) }
        }
    }

    /** Home starts as on a device, the backend setting names the local server, then the stream activity starts and opens its socket. */
    private fun startStream(): StreamActivity {
        val home = startHome()
        LauncherApplication.obtainRootScreen(home)!!.preferences.edit()
            .putString(BackendUrlInterceptor.KEY, "http://127.0.0.1:$port").commit()
        val activity = Robolectric.buildActivity(StreamActivity::class.java).setup().get()
        // The stream connects only while no update is required; the update check's dates have passed, so the test
        // begins behind that check.
        androidx.lifecycle.ViewModelProvider(activity).get(dralalio.launcher.stream.StreamModel::class.java).openSocket()
        return activity
    }

    /** OkHttp's WebSocket runs on its own threads: the main looper runs until [done] holds. */
    private fun idleUntil(done: () -> Boolean) {
        repeat(150) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(30)
        }
        assertTrue("timed out", done())
    }

    private fun titles(activity: StreamActivity): List<String> =
        findShown(activity.window.decorView) { it.id == R.id.stream_title }.map { (it as TextView).text.toString() }

    private fun adapter(activity: StreamActivity) =
        activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view).adapter as StreamAdapter

    private fun storedPostIds(activity: StreamActivity): List<Int> {
        val store = LauncherApplication.obtainRootScreen(activity)!!.database.postStore()
        return Executors.newSingleThreadExecutor().submit<List<Int>> {
            store.loadPostsByIds(listOf(101, 102, 103)).map { it.id }.sorted()
        }.get()
    }

    private val serverTitles = listOf("Winter giveaway", "What should come next?", "Weather at a glance")

    @Test
    fun theStreamListsTheServersPostsNewestFirstAndStoresThem() {
        startBackend()
        val activity = startStream()
        idleUntil { titles(activity).containsAll(serverTitles) }

        // The three posts in timestamp order, newest first, beside the local "installed" chiplet.
        assertEquals(serverTitles, titles(activity).filter { it in serverTitles })
        assertEquals(4, adapter(activity).itemCount)
        assertEquals(listOf(101, 102, 103), storedPostIds(activity))
        val prefs = LauncherApplication.obtainRootScreen(activity)!!.preferences
        assertEquals("103,102,101", prefs.getString("dralalio.launcher.key.STREAM_POST_IDS", null))
    }

    @Test
    fun aSecondStartShowsThePostsFromTheDatabaseWithoutTheServer() {
        startBackend()
        val first = startStream()
        idleUntil { storedPostIds(first).size == 3 }
        backend!!.destroy()
        backend!!.waitFor()

        val second = Robolectric.buildActivity(StreamActivity::class.java).setup().get()
        idleUntil { titles(second).containsAll(serverTitles) }
        assertEquals(serverTitles, titles(second).filter { it in serverTitles })
    }

    @Test
    fun votingSendsTheVoteAndShowsTheNewShares() {
        startBackend()
        val activity = startStream()
        val decor = activity.window.decorView
        val post = { adapter(activity).let { a -> (0 until a.itemCount).map { a.posts[it] }.firstOrNull { it.post.id == 102 } } }
        idleUntil { findShown(decor) { it is RadioButton }.size == 3 }

        // The server's counts are 12, 7 and 4; one more vote for the second option.
        shownText(decor, "More icon shapes").performClick()
        idleUntil { post()!!.sparseArray?.get(2) == 8 }
        val votes = post()!!.sparseArray!!
        assertEquals(listOf(12, 8, 4), (1..3).map { votes.get(it) })
        // The options give way to the bars of the shares, also once the tile is bound to the new counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, activity.findViewById<VoteResultsView>(R.id.stream_vote_results).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.stream_vote_items).visibility)
        // The bars take the options' place at their height.
        val optionsHeight = activity.findViewById<View>(R.id.stream_vote_items).height
        assertTrue(optionsHeight > 0)
        assertEquals(optionsHeight, activity.findViewById<View>(R.id.stream_vote_results).height)
    }

    @Test
    fun aPostRemovedOnTheServerDisappearsOnRefresh() {
        startBackend()
        val activity = startStream()
        idleUntil { titles(activity).containsAll(serverTitles) }

        val posts = File(data, "posts.json")
        posts.writeText(posts.readText().replace(Regex("""\{"id": 101,[^}]*\},\s*"""), ""))
        // A pull on the list shows the spinner and calls the refresh listener the activity registered.
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.stream_refresh)
        swipe.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

        idleUntil { "Weather at a glance" !in titles(activity) }
        assertEquals(serverTitles.take(2), titles(activity).filter { it in serverTitles })
        // The posts are reloaded: the spinner has stopped.
        assertFalse(swipe.isRefreshing)
        idleUntil { storedPostIds(activity) == listOf(102, 103) }
    }

    @Test
    fun aVoteTileShowsOnlyTheOptionsOfThePostItShows() {
        File(data, "posts.json").writeText("""{"posts": [${(1..16).joinToString { i -> """{"id": ${200 + i}, "title": "Poll $i",
            "type": "vote", "proOnly": false, "timestamp": ${1796115600000L + i}, "content": "Pick one.",
            "voteOptions": [{"id": 1, "data": "Yes $i"}, {"id": 2, "data": "No $i"}]}""" }}], "votes": {}}""")
        startBackend()
        val activity = startStream()
        idleUntil { "Poll 16" in titles(activity) }
        // Scrolling down binds the tiles that left the top again to the older polls.
        val list = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)
        repeat(50) { list.scrollBy(0, 50) }
        idleUntil { "Poll 1" in titles(activity) }
        for (options in findShown(activity.window.decorView) { it.id == R.id.stream_vote_items }) {
            assertEquals(2, (options as android.view.ViewGroup).childCount)
        }
    }
}
