package dralalio.launcher.stream

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import dralalio.launcher.R

internal class StreamActivity : AppCompatActivity(),
        SwipeRefreshLayout.OnRefreshListener {
    private lateinit var controller: StreamModel

    /**
     * A swipe-to-refresh gesture asks the controller to reload the post ids.
     */
    override fun onRefresh() = controller.refreshPostIds()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        controller = ViewModelProvider(this).get(StreamModel::class.java)
        setContentView(R.layout.stream_activity)
        findViewById<SwipeRefreshLayout>(R.id.stream_refresh).setOnRefreshListener(this)
        // The spinner turns as long as the controller's refresh runs.
        controller.refreshState.observe(this) { findViewById<SwipeRefreshLayout>(R.id.stream_refresh).isRefreshing = it }
        findViewById<RecyclerView>(R.id.recycler_view).adapter = controller.postAdapter
        // The posts stored at the last sync show until the server answers.
        controller.refreshPostIds()
    }
}
