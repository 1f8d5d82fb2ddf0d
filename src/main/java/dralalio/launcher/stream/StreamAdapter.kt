/*
 * Shows ClientPost items in a RecyclerView, kept newest first in a SortedList whose callback
 * forwards each insert, removal, move and change to the adapter's notify methods. Each row
 * inflates a shared base tile and adds a child layout chosen by the post's type. Vote rows get a
 * VoteViewHolder whose results view is bound with the StreamModel passed in.
 */
package dralalio.launcher.stream

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import dralalio.launcher.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

internal class StreamAdapter(private val presenter: StreamModel) : RecyclerView.Adapter<StreamAdapter.StreamViewHolder>() {
    val posts = SortedList(ClientPost::class.java, ListDiffCallback())

    override fun getItemCount() = posts.size()

    /** Drops the server's posts that are no longer among [keepIds]; the local chiplets stay. */
    fun removeStalePosts(keepIds: List<Int>) {
        // Walks from the end so removeItemAt does not shift the indexes still to be visited; type
        // 1 posts are never removed.
        for (i in posts.size() - 1 downTo 0) {
            if (posts[i].type != 1 && posts[i].post.id !in keepIds) posts.removeItemAt(i)
        }
    }

    override fun onBindViewHolder(holder: StreamViewHolder, position: Int) {
        holder.titleView.text = posts[position].post.title
        holder.dateView.text = dateFormat.format(Date(posts[position].post.timestamp))
        // Only the last row hides its separator: with 3 items, positions 0 and 1 show it and 2
        // does not.
        holder.separatorLine.visibility = if (position != itemCount - 1) View.VISIBLE else View.INVISIBLE

        when (holder) {
            is VoteViewHolder -> holder.voteResults.bindResults(posts[position], presenter)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StreamViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val baseView = inflater.inflate(R.layout.stream_tile_base, parent, false)

        val baseContainerView = baseView as ViewGroup

        // viewType is the ClientPost type: 1 chiplet, 2 article, 3 vote, 4 giveaway
        val childViewId = when (viewType) {
            1 -> R.layout.stream_tile_chiplet
            2 -> R.layout.stream_tile_article
            3 -> R.layout.stream_tile_vote
            4 -> R.layout.stream_tile_giveaway
            else -> throw IllegalArgumentException("Invalid PostType")
        }

        // With attachToRoot false, inflate returns the child itself, which is then added at index
        // 0, ahead of the base tile's own children.
        inflater.inflate(childViewId, baseContainerView, false).also { baseContainerView.addView(it, 0) }

        // Only vote rows need the extra results view, so type 3 alone gets the subclass holder.
        return when (viewType) {
            3 -> VoteViewHolder(baseContainerView)
            else -> StreamViewHolder(baseContainerView)
        }
    }

    override fun getItemViewType(position: Int) = posts[position].type

    inner class ListDiffCallback : SortedList.Callback<ClientPost>() {
        override fun onInserted(position: Int, count: Int) = notifyItemRangeInserted(position, count)

        override fun onRemoved(position: Int, count: Int) = notifyItemRangeRemoved(position, count)

        override fun onMoved(fromPosition: Int, toPosition: Int) = notifyItemMoved(fromPosition, toPosition)

        /**
         * Two distinct objects count as one post when title and timestamp match, so adding a
         * re-fetched copy replaces the existing entry instead of adding a row.
         */
        override fun areItemsTheSame(oldItem: ClientPost, newItem: ClientPost): Boolean =
                oldItem === newItem ||
                (oldItem.post.title == newItem.post.title && oldItem.post.timestamp == newItem.post.timestamp)

        /**
         * Data class equality compares type and post only; sparseArray is declared outside the
         * constructor and is not compared.
         */
        override fun areContentsTheSame(item1: ClientPost, item2: ClientPost) = item1 == item2

        override fun onChanged(position: Int, count: Int) = notifyItemRangeChanged(position, count)

        override fun compare(item1: ClientPost, item2: ClientPost): Int {
            val a = item1.post.timestamp
            val b = item2.post.timestamp
            // Negating the ascending result sorts newest first: for timestamps 5 and 9 the inner
            // result is -1, negated to 1, so the post at 9 comes before the one at 5.
            return -if (a < b) -1 else if (a == b) 0 else 1
        }
    }

    /**
     * Base holder for most of the stream post views.
     */
    open class StreamViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dateView: TextView = itemView.findViewById(R.id.stream_date)
        val titleView: TextView = itemView.findViewById(R.id.stream_title)
        val separatorLine: View = itemView.findViewById(R.id.stream_separator_line)
    }

    /**
     * Holder for vote posts, which also show a [VoteResultsView].
     */
    class VoteViewHolder(view: View) : StreamViewHolder(view) {
        val voteResults: VoteResultsView = itemView.findViewById(R.id.stream_vote_results)
    }

    companion object {
        /**
         * Formats the date only, in the default locale's style, and is shared by every adapter
         * instance.
         */
        private val dateFormat: DateFormat = SimpleDateFormat.getDateInstance()
    }
}
