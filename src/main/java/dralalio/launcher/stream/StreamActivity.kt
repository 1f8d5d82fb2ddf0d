package dralalio.launcher.stream

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

internal class StreamActivity : AppCompatActivity(),
        SwipeRefreshLayout.OnRefreshListener {
    private lateinit var controller: StreamModel

    /**
     * A swipe-to-refresh gesture asks the controller to reload the post ids.
     */
    override fun onRefresh() = controller.refreshPostIds()

    override fun onCreate(savedInstanceState: Bundle?) = check(false)
}
