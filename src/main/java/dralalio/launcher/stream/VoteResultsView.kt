/*
 * Shows a post's poll as radio buttons in a sibling list, then replaces them with horizontal bars
 * sized by each option's share of the votes. bindResults builds the buttons and the tally, or asks
 * the StreamModel for votes when none are loaded yet. A click sends the vote through that owner,
 * fades the buttons out and starts an animator. The animator drives VoteTally's progress so that
 * onDraw grows the bars one after another. The view needs a FrameLayout parent that holds the
 * stream_vote_items list.
 */
package dralalio.launcher.stream

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.transition.Fade
import android.transition.TransitionManager
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.core.content.ContextCompat
import dralalio.launcher.R
import dralalio.launcher.backend.model.common.VoteOption
import kotlinx.serialization.json.JsonPrimitive

class VoteResultsView @JvmOverloads constructor(context: Context, attrs: AttributeSet, defStyle: Int = 0): View(context, attrs, defStyle) {

    /**
     * Keeps vote counts in display order plus their sum, and an animation progress from 0 to 1
     * that sets how far each bar has grown.
     */
    class VoteTally(val votes: IntArray = IntArray(0), private val total: Int = 0) {

        private val interpolator = AccelerateDecelerateInterpolator()

        private var progress = 0f

        val optionCount: Int get() = votes.size

        fun setProgress(progress:Float) {
            this.progress = progress
        }

        // Each bar starts its animation a little later than the one before it.
        fun getBarLength(voteIndex: Int): Float {
            // With 3 options, optionProgress is 2 and the start step is 1/4. Bar 0 grows over
            // progress 0 to 0.5, bar 1 over 0.25 to 0.75 and bar 2 over 0.5 to 1, so every bar is
            // full when progress reaches 1.
            val optionProgress = optionCount.toFloat() - 1f
            val optionRelativeStart = (optionProgress - 1f) / (optionProgress*optionProgress)

            val inputProgress = progress - voteIndex*optionRelativeStart
            val inputOptionProgress = (inputProgress * optionProgress).coerceIn(0f, 1f)

            val outputOptionProgress = interpolator.getInterpolation(inputOptionProgress)
            // The result is a fraction of the full bar width. For example, 2 of 8 votes at full
            // eased progress gives 0.25.
            return votes[voteIndex] / total.toFloat() * outputOptionProgress
        }
    }

    /**
     * Casts the vote only if results are bound, then swaps the button list for the bar chart and
     * animates the bars in from zero.
     */
    private fun onVoteOptionSelected(voteOptionView: View) {
        val initialOption = optionsById.get(voteOptionView.id)
        currentResults?.let { owner?.vote(it.post.id, initialOption.id) }

        // Starting the delayed transition before the visibility changes lets the parent fade the
        // list out and the bars in.
        TransitionManager.beginDelayedTransition(getParent() as ViewGroup, Fade())

        voteItemsLayout.visibility = View.INVISIBLE
        visibility = View.VISIBLE

        val animator = ValueAnimator.ofFloat(0f, 1f)
        // The duration grows with the option count, so 3 options animate for 1800 ms after the 250
        // ms delay.
        animator.duration = 600L * barData.optionCount
        animator.addUpdateListener {
            barData.setProgress(it.animatedValue as Float)
            invalidate()
        }
        animator.startDelay = 250L
        animator.start()
    }

    private var currentResults: ClientPost? = null

    private var owner: StreamModel? = null

    /**
     * Resolved on first use because the parent is not yet set while the constructor runs.
     */
    private val voteItemsLayout by lazy {
        (getParent() as FrameLayout).findViewById<LinearLayout>(R.id.stream_vote_items)
    }

    /**
     * Maps each generated RadioButton id back to its option, so a click can find which option to
     * vote for.
     */
    private val optionsById = SparseArray<VoteOption>()

    private var barData = VoteTally()

    private val linePaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.stream_line)
        isAntiAlias = true
        strokeWidth = 24f * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
    }

    fun reset() {
        visibility = View.GONE
        currentResults = null
        optionsById.clear()
        voteItemsLayout.removeAllViews()
        voteItemsLayout.visibility = View.VISIBLE
    }


    /**
     * Rebuilds the options only when the post changes. A later call for the same post takes the
     * early branch and just refreshes the tally.
     */
    internal fun bindResults(results: ClientPost, owner: StreamModel) {
        this.owner = owner
        // The same post again (new votes arrived, or its copy from the server replaced the stored one): its
        // options stay and shown bars take the new shares.
        if (currentResults?.post?.id == results.post.id) {
            currentResults = results
            updateBarData()
            // Bars already on screen jump straight to their new lengths instead of staying at an
            // older animation frame.
            if (visibility == View.VISIBLE) barData.setProgress(1f)
            invalidate()
            return
        }
        reset()

        currentResults = results

        for (voteOption in results.post.voteOptions.orEmpty()) {
            // Generated ids keep the buttons distinct within the layout and serve as keys into
            // optionsById.
            val id = View.generateViewId()
            optionsById.put(id, voteOption)

            createVoteOption(id, voteOption)
        }

        // With no tally yet, the bars are filled by a later bindResults call for the same post.
        if (results.sparseArray == null) {
            val postId = results.post.id
            owner.requestVotesForPost(postId)

        } else {
            updateBarData()
        }

    }

    private fun createVoteOption(id: Int, option: VoteOption) {
        val view = RadioButton(context).apply {
            setId(id)
            // A text option shows its text, not its JSON form in quotes.
            text = option.data?.let { (it as? JsonPrimitive)?.content ?: it.toString() }
            setOnClickListener(FunctionClickListener(this@VoteResultsView::onVoteOptionSelected))
        }

        voteItemsLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun updateBarData() {
        // Counts are taken in the sparse array's index order, which follows its keys in ascending
        // order, and the keys themselves are dropped.
        currentResults?.sparseArray?.let {
            val size = it.size()
            val votes = IntArray(size) { index ->
                it.valueAt(index)
            }

            barData = VoteTally(votes, total = votes.sum())
        }
    }

    override fun onDraw(canvas: Canvas) {
        // The height is split into two slots per option, with each bar on an odd slot. For
        // example, a height of 300 with 3 options gives centres at 50, 150 and 250.
        val rowHeight = height.toFloat() / (2 * optionsById.size())
        val horizontalPadding = 16f * resources.displayMetrics.density


        for (barIndex in barData.votes.indices) {
            val barLength = barData.getBarLength(barIndex)
            val verticalCenter = (1 + 2 * barIndex) * rowHeight

            // A bar holding every vote spans the full width minus the padding on both sides.
            canvas.drawLine(horizontalPadding, verticalCenter,
                    horizontalPadding + barLength * (width - 2 * horizontalPadding), verticalCenter,
                    linePaint)
        }
    }

}
