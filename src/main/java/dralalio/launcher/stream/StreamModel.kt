/*
 * Keeps a stream of posts in step with a backend over one WebSocket and feeds them to a
 * StreamAdapter. Construction calls connect, and once the socket opens, refreshPostIds asks for
 * post IDs since the stored sync time. The answer replaces postIds, updates shared preferences and
 * runs refreshPosts, which turns refreshState back to false. Post and vote answers are decoded in
 * handleMessage and land in clientPosts, the adapter's list and each post's vote data. A failed
 * socket is dropped and connect runs again a second later, until onCleared sets cleared.
 */
package dralalio.launcher.stream

import android.app.Application
import android.os.Handler
import android.util.SparseArray

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import dralalio.launcher.backend.model.common.GetAllPostIdsRequest
import dralalio.launcher.backend.model.common.GetAllPostIdsResponse
import dralalio.launcher.backend.model.common.GetPostByIdRequest
import dralalio.launcher.backend.model.common.GetPostByIdResponse
import dralalio.launcher.backend.model.common.GetVotesForPostRequest
import dralalio.launcher.backend.model.common.GetVotesForPostResponse
import dralalio.launcher.backend.model.common.VoteRequest
import dralalio.launcher.backend.model.common.VoteResponse
import dralalio.launcher.backend.model.common.WebSocketRequest
import dralalio.launcher.backend.model.common.encode
import dralalio.launcher.backend.model.common.WebSocketResponse
import dralalio.launcher.core.LauncherApplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StreamModel(application: Application) : AndroidViewModel(application) {

    val appContainer = LauncherApplication[application]
    private var webSocket : WebSocket? = null
    /**
     * Set in onCleared and read on OkHttp's threads, so connect and onOpen stop opening or keeping
     * sockets once the model is gone.
     */
    @Volatile private var cleared = false
    private val webSocketListener = object : WebSocketListener() {
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // Nothing reconnects here, but the next connect call opens a fresh socket because
            // openSocket only acts while this field is null.
            this@StreamModel.webSocket = null
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // reconnect
            this@StreamModel.webSocket = null
            // When it runs, connect checks cleared and backHandler.isActive() again, and onCleared
            // removes this callback if it is still pending.
            handler.postDelayed(::connect, 1000)
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (cleared) {
                // A socket that finishes opening after onCleared is closed with the normal closure
                // code 1000 instead of being stored.
                webSocket.close(1000, null)
                return
            }
            this@StreamModel.webSocket = webSocket
            // OkHttp calls this on its own thread; the refresh sets LiveData, so it runs on the
            // main thread.
            handler.post { refreshPostIds() }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Decoding and handling leave OkHttp's reader thread and run as coroutines in
            // appContainer's scope.
            appContainer.launch {
                handleMessage(text)
            }
        }
    }

    private val handler = Handler()
    internal val postIds = ArrayList<Int>()
    internal val clientPosts = SparseArray<ClientPost>()
    internal val postAdapter = StreamAdapter(this)
    private val refreshing = MutableLiveData<Boolean>()
    /** Whether a refresh runs; StreamActivity turns its spinner while it does. */
    internal val refreshState: LiveData<Boolean> get() = refreshing

    /**
     * Property initializers and this block run in textual order, so handler, the lists and
     * postAdapter already exist when connect and the launch below use them.
     */
    init {
        connect()
        appContainer.launch {
            val id = withContext(Dispatchers.IO) {
                // The value read here becomes the id of the one local post added to the adapter.
                appContainer.backHandler.getFirstStartTime()
            }
            postAdapter.posts.add(
                ClientPost.create(
                    "Installed Niagara Launcher!",
                    id
                )
            )
        }
    }

    fun connect() {
        if (cleared || appContainer.backHandler.isActive()) return
        openSocket()
    }

    override fun onCleared() {
        cleared = true
        // Removing every callback drops a reconnect still pending from onFailure and a refresh
        // still pending from onOpen.
        handler.removeCallbacksAndMessages(null)
        webSocket?.close(1000, null)
        webSocket = null
        super.onCleared()
    }

    /** What [connect] does once no update is required. */
    fun openSocket() {
        // webSocket is only set in onOpen, so this check skips the call while an opened socket is
        // held.
        if (webSocket == null) {
            val client = appContainer.httpClient

            val requestBuilder = Request.Builder()
            requestBuilder.url("https://backend.example/api")

            client.newWebSocket(requestBuilder.build(), webSocketListener)
        }
    }

    /**
     * Loads the posts for the known post IDs and ends the refresh.
     */
    private suspend fun refreshPosts() {
        withContext(Dispatchers.IO) {
            RefreshPostsContinuation(this@StreamModel)()
        }
        // This step and the end of the refresh wait until the IO-dispatcher call above returns.
        postAdapter.removeStalePosts(postIds)

        // Ends the spinner, both after an ID answer and when refreshPostIds could not send its
        // request.
        refreshing.value = false
    }

    suspend fun requestPost(id: Int) {
        sendRequest(GetPostByIdRequest(id))
    }

    /** Sends the user's choice, then asks for the votes again so the bars show the new shares. */
    fun vote(postId: Int, optionId: Int) {
        appContainer.launch {
            sendRequest(VoteRequest(postId, optionId))
            // The result of the vote's send is not checked, so this request goes out after it
            // either way.
            sendRequest(GetVotesForPostRequest(postId))
        }
    }

    fun requestVotesForPost(id: Int) {
        appContainer.launch {
            sendRequest(GetVotesForPostRequest(id))
        }
    }

    suspend fun handleMessage(text: String) {
        val res = withContext(Dispatchers.IO) {
            appContainer.json.decodeFromString(WebSocketResponse.serializer(), text)
        }

        when (res) {
            is GetAllPostIdsResponse -> {
                when (res.status) {
                    200 -> {
                        // The list is replaced, not merged: with data [3, 7, 9] postIds becomes
                        // exactly 3, 7, 9, and null data leaves it empty.
                        postIds.clear()

                        res.data?.let { postIds.addAll(it) }

                        val prefs = appContainer.sharedPreferences.edit()

                        // Update post IDs shared preference
                        if (!postIds.isEmpty()) {
                            prefs.putString("dralalio.launcher.key.STREAM_POST_IDS", postIds.joinToString(","))
                        }

                        // Update last sync time shared preference
                        prefs.putLong("dralalio.launcher.key.STREAM_LAST_SYNC_TIME", System.currentTimeMillis())

                        prefs.apply()
                    }
                    400 -> throw RuntimeException("Implementation error - this should never happen")
                }

                // Reached for every status except 400, so a status other than 200 leaves postIds
                // unchanged and still ends the refresh.
                refreshPosts()
            }

            is GetPostByIdResponse -> {
                when (res.status) {
                    200 -> {
                        // Null data returns from handleMessage, so the post is neither mapped nor
                        // shown.
                        val data = res.data ?: return
                        val post = ClientPost(data)

                        clientPosts.put(data.id, post)

                        postAdapter.posts.add(post)

                        withContext(Dispatchers.IO) {
                            HandleMessageCoroutine(this@StreamModel, data)(this)
                        }
                    }
                    400 -> throw RuntimeException("Implementation error - this should never happen")
                }
            }

            is GetVotesForPostResponse -> {
                when (res.status) {
                    200 -> {
                        // SparseArray gives null for an unknown id, so votes for posts not loaded
                        // yet are dropped.
                        val post = clientPosts[res.id]

                        if (post != null) {
                            post.sparseArray = res.voteData
                            // With a payload the tile's own holder is bound again, so shown bars stay.
                            postAdapter.notifyItemChanged(postAdapter.posts.indexOf(post), res.voteData)
                        }
                    }
                    400 -> throw RuntimeException("Implementation error - this should never happen")
                }
            }

            // The answer to a vote carries no data; vote() asks for the new counts after it.
            is VoteResponse -> {}
        }
    }

    private suspend fun sendRequest(request: WebSocketRequest) : Boolean {
        val data = withContext(Dispatchers.IO) {
            encode(request, appContainer.json)
        }

        // False when no socket is held or OkHttp refuses to queue the message, and refreshPostIds
        // then ends the refresh itself.
        return webSocket?.send(data) ?: false
    }

    /**
     * Fetch new post IDs and update cache. The fetch happens asynchronously and an update is triggered once the fetch
     * completes.
     */
    fun refreshPostIds() {
        refreshing.value = true

        appContainer.launch {
            // Gives 0 when no sync has happened yet, so the first request carries 0.
            val lastSynced = appContainer.sharedPreferences.getLong("dralalio.launcher.key.STREAM_LAST_SYNC_TIME", 0L)

            if (!sendRequest(GetAllPostIdsRequest(lastSynced))) {
                refreshPosts()
            }
        }
    }
}
