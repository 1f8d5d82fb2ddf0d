/*
 * Animates RecyclerView item additions and moves with per-property springs: added items fade in
 * while sliding up from an offset, and moved items slide from their old spot to their new one.
 * animateAdd and animateMove only set the start state and queue the holder in a pending list.
 * runPendingAnimations then starts the springs and moves each holder into a running list. Each
 * spring group's end callback dispatches that item's finish, drops the holder and, once every list
 * and the base animator are idle, dispatches the overall finish. Removals and changes are left to
 * DefaultItemAnimator.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.purchase.ViewProperties
import androidx.recyclerview.widget.DefaultItemAnimator
import app.purchase.getOrCreateSpring

class SlideFadeItemAnimator(
    private val slideDistance: Float
) : DefaultItemAnimator() {

    /**
     * Holders whose start state is set but whose springs have not started yet; isRunning counts
     * this list and the three below.
     */
    private val pendingAdds = mutableListOf<RecyclerView.ViewHolder>()
    private val runningAdds = mutableListOf<RecyclerView.ViewHolder>()
    private val pendingMoves = mutableListOf<RecyclerView.ViewHolder>()
    private val runningMoves = mutableListOf<RecyclerView.ViewHolder>()

    private fun resetView(view: View) {
        view.alpha = 1f
        view.translationX = 0f
        view.translationY = 0f
    }

    /**
     * Stops the three add springs where they stand; remove is false only when the caller clears
     * the list itself, as endAnimations does inside forEach.
     */
    private fun endRunningAdd(viewHolder: RecyclerView.ViewHolder, remove: Boolean = true) {
        viewHolder.itemView.getOrCreateSpring(ViewProperties.ALPHA).cancel()
        viewHolder.itemView.getOrCreateSpring(ViewProperties.TRANSLATION_Y).cancel()
        viewHolder.itemView.getOrCreateSpring(ViewProperties.TRANSLATION_X).cancel()

        if (remove) {
            runningAdds.remove(viewHolder)
        }
    }

    /**
     * isRunning also checks the base animator, so the overall finish waits for its removes and
     * changes too.
     */
    private fun dispatchFinishedWhenDone() {
        if (!isRunning()) {
            dispatchAnimationsFinished()
        }
    }

    private fun startPendingAdd(viewHolder: RecyclerView.ViewHolder) {
        val alpha = viewHolder.itemView.getOrCreateSpring(ViewProperties.ALPHA)
        val translateY = viewHolder.itemView.getOrCreateSpring(ViewProperties.TRANSLATION_Y)
        val translateX = viewHolder.itemView.getOrCreateSpring(ViewProperties.TRANSLATION_X)

        // The holder leaves runningAdds before dispatchFinishedWhenDone, otherwise isRunning
        // would still count it and nothing would be dispatched.
        ViewUtils.onAllAnimationsEnd({ canceled: Boolean ->
            if (canceled) {
                // A cancelled spring can leave the view half faded or offset, so it is forced to
                // its resting state.
                resetView(viewHolder.itemView)
            }
            dispatchAddFinished(viewHolder)
            runningAdds.remove(viewHolder)
            dispatchFinishedWhenDone()
        }, alpha, translateY, translateX)

        // These targets undo the alpha and offset set in animateAdd.
        alpha.animateToFinalPosition(1f)
        translateY.animateToFinalPosition(0f)
        translateX.animateToFinalPosition(0f)

        dispatchAddStarting(viewHolder)

        // Tracked as running only after the springs start, so the holder has left pendingAdds but
        // still counts for isRunning.
        runningAdds.add(viewHolder)
    }

    /**
     * Never started, so the view jumps straight to its end state and the finish is still reported
     * to keep dispatch counts balanced.
     */
    private fun endPendingAdd(viewHolder: RecyclerView.ViewHolder, remove: Boolean = true) {
        resetView(viewHolder.itemView)
        dispatchAddFinished(viewHolder)

        if (remove) {
            pendingAdds.remove(viewHolder)
        }
    }

    private fun startPendingMove(viewHolder: RecyclerView.ViewHolder) {
        val translateY = viewHolder.itemView.getOrCreateSpring(ViewProperties.TRANSLATION_Y)
        val translateX = viewHolder.itemView.getOrCreateSpring(ViewProperties.TRANSLATION_X)

        ViewUtils.onAllAnimationsEnd({ cancelled: Boolean ->
            if (cancelled) {
                resetView(viewHolder.itemView)
            }
            dispatchMoveFinished(viewHolder)
            runningMoves.remove(viewHolder)
            dispatchFinishedWhenDone()
        }, translateY, translateX)

        translateY.animateToFinalPosition(0f)
        translateX.animateToFinalPosition(0f)

        dispatchMoveStarting(viewHolder)

        runningMoves.add(viewHolder)
    }

    private fun endPendingMove(viewHolder: RecyclerView.ViewHolder, remove: Boolean = true) {
        resetView(viewHolder.itemView)
        dispatchMoveFinished(viewHolder)

        if (remove) {
            pendingMoves.remove(viewHolder)
        }
    }

    private fun endRunningMove(viewHolder: RecyclerView.ViewHolder, remove: Boolean = true) {
        viewHolder.itemView.getOrCreateSpring(ViewProperties.TRANSLATION_Y).cancel()
        viewHolder.itemView.getOrCreateSpring(ViewProperties.TRANSLATION_X).cancel()

        if (remove) {
            runningMoves.remove(viewHolder)
        }

    }

    /**
     * The start state set here is undone when startPendingAdd animates the view.
     */
    @SuppressLint("RtlHardcoded")
    override fun animateAdd(viewHolder: RecyclerView.ViewHolder): Boolean {
        // The view starts invisible and offset by slideDistance, and stays so until
        // runPendingAnimations starts it.
        viewHolder.itemView.alpha = 0f
        // A positive slideDistance starts the view below its slot, so it rises into place.
        viewHolder.itemView.translationY = slideDistance
        pendingAdds.add(viewHolder)

        return true
    }

    override fun animateMove(viewHolder: RecyclerView.ViewHolder?, fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean {
        viewHolder ?: return false

        viewHolder.itemView.let { view ->
            val deltaX = toX - (fromX + viewHolder.itemView.translationX.toInt())
            // Current translation is added so a view caught mid-animation moves from where it is
            // drawn, e.g. fromY 100, toY 40, translationY 0 gives deltaY -60.
            val deltaY = toY - (fromY + viewHolder.itemView.translationY.toInt())

            // This runs after the deltas are read, because ending a pending move resets the view's
            // translation.
            endAnimation(viewHolder)

            // With no distance to cover, the move is reported finished at once, and false tells
            // RecyclerView nothing is scheduled.
            if (deltaX == 0 && deltaY == 0) {
                dispatchMoveFinished(viewHolder)
                return false
            }
            // Shift the view back to its old position so it can animate to the new one
            if (deltaX != 0)
                view.translationX = -deltaX.toFloat()
            if (deltaY != 0)
                // In the example above, translationY becomes 60, which draws the view at its old
                // position; the spring then takes it to 0.
                view.translationY = -deltaY.toFloat()
            pendingMoves.add(viewHolder)

            return true
        }
    }

    override fun isRunning(): Boolean {
        return (pendingAdds.isNotEmpty() || runningAdds.isNotEmpty() || pendingMoves.isNotEmpty() || runningMoves.isNotEmpty()) || super.isRunning()
    }

    override fun endAnimation(item: RecyclerView.ViewHolder) {
        // Each list is checked on its own, so the holder is ended in whichever list holds it.
        if (pendingAdds.contains(item))
            endPendingAdd(item)
        if (runningAdds.contains(item))
            endRunningAdd(item)
        if (pendingMoves.contains(item))
            endPendingMove(item)
        if (runningMoves.contains(item))
            endRunningMove(item)

        super.endAnimation(item)
    }

    override fun runPendingAnimations() {
        // Runs the base animator's queued removes and changes before this class starts its own
        // springs.
        super.runPendingAnimations()

        if(pendingAdds.isNotEmpty()) {
            // Walking backwards lets removeAt(i) empty the list without shifting indices that are
            // still to be visited.
            for(i in pendingAdds.size - 1 downTo 0) {
                startPendingAdd(pendingAdds.removeAt(i))
            }
        }

        if(pendingMoves.isNotEmpty()) {
            for(i in pendingMoves.size - 1 downTo 0) {
                startPendingMove(pendingMoves.removeAt(i))
            }
        }
    }

    override fun endAnimations() {
        // Passing false avoids changing a list while iterating it; all four are cleared right
        // after.
        pendingAdds.forEach { endPendingAdd(it, false) }
        runningAdds.forEach { endRunningAdd(it, false) }
        pendingMoves.forEach { endPendingMove(it, false) }
        runningMoves.forEach { endRunningMove(it, false) }

        pendingAdds.clear()
        runningAdds.clear()
        pendingMoves.clear()
        runningMoves.clear()

        super.endAnimations()
    }
}
