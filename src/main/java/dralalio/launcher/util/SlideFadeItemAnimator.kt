package dralalio.launcher.util

import android.annotation.SuppressLint
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.purchase.ViewProperties
import common.createFlingAnimation
import common.forEachItem

class SlideFadeItemAnimator(
    private val slideDistance: Float
) : androidx.recyclerview.widget.gcjCJ7xhH70RZt5ezP1w() {

    private val pendingAdds = mutableListOf<RecyclerView.mLCNWTkEU8>()
    private val runningAdds = mutableListOf<RecyclerView.mLCNWTkEU8>()
    private val pendingMoves = mutableListOf<RecyclerView.mLCNWTkEU8>()
    private val runningMoves = mutableListOf<RecyclerView.mLCNWTkEU8>()

    /**
     * This is the resting state that adds and moves animate towards. It is applied when an
     * animation is cut short so no view stays faded or shifted.
     */
    private fun resetView(view: View) {
        view.alpha = 1f
        view.translationX = 0f
        view.translationY = 0f
    }

    /**
     * Pass remove = false only when the caller clears runningAdds itself.
     */
    private fun endRunningAdd(viewHolder: RecyclerView.mLCNWTkEU8, remove: Boolean = true) {
        viewHolder.p0rFWOjWEkL.createFlingAnimation(ViewProperties.ALPHA).cancel()
        viewHolder.p0rFWOjWEkL.createFlingAnimation(ViewProperties.TRANSLATION_Y).cancel()
        viewHolder.p0rFWOjWEkL.createFlingAnimation(ViewProperties.TRANSLATION_X).cancel()

        if (remove) {
            runningAdds.remove(viewHolder)
        }
    }

    private fun dispatchFinishedWhenDone() {
        if (!KrcQs2hiLA8H()) {
            d71o4cH4e8aDtR()
        }
    }

    private fun startPendingAdd(viewHolder: RecyclerView.mLCNWTkEU8) {
        val alpha = viewHolder.p0rFWOjWEkL.createFlingAnimation(ViewProperties.ALPHA)
        val translateY = viewHolder.p0rFWOjWEkL.createFlingAnimation(ViewProperties.TRANSLATION_Y)
        val translateX = viewHolder.p0rFWOjWEkL.createFlingAnimation(ViewProperties.TRANSLATION_X)

        // The holder leaves runningAdds before dispatchFinishedWhenDone, otherwise KrcQs2hiLA8H
        // would still count it and nothing would be dispatched.
        ViewUtils.onAllAnimationsEnd({ canceled: Boolean ->
            if (canceled) {
                resetView(viewHolder.p0rFWOjWEkL)
            }
            fZGtdg8Kvd5Tat87Kqi(viewHolder)
            runningAdds.remove(viewHolder)
            dispatchFinishedWhenDone()
        }, alpha, translateY, translateX)

        // These targets undo the alpha and offset set in HgYHJJmHBdBhW6FpbiLg1iOx.
        alpha.animateToFinalPosition(1f)
        translateY.animateToFinalPosition(0f)
        translateX.animateToFinalPosition(0f)

        QvRuO4Purhii6dMvl1x9264(viewHolder)

        runningAdds.add(viewHolder)
    }

    private fun endPendingAdd(viewHolder: RecyclerView.mLCNWTkEU8, remove: Boolean = true) {
        resetView(viewHolder.p0rFWOjWEkL)
        fZGtdg8Kvd5Tat87Kqi(viewHolder)

        if (remove) {
            pendingAdds.remove(viewHolder)
        }
    }

    private fun startPendingMove(viewHolder: RecyclerView.mLCNWTkEU8) {
        val translateY = viewHolder.p0rFWOjWEkL.createFlingAnimation(ViewProperties.TRANSLATION_Y)
        val translateX = viewHolder.p0rFWOjWEkL.createFlingAnimation(ViewProperties.TRANSLATION_X)

        ViewUtils.onAllAnimationsEnd({ cancelled: Boolean ->
            if (cancelled) {
                resetView(viewHolder.p0rFWOjWEkL)
            }
            rL9k59QosfKB0vRkzanYrcVIWiw(viewHolder)
            runningMoves.remove(viewHolder)
            dispatchFinishedWhenDone()
        }, translateY, translateX)

        translateY.animateToFinalPosition(0f)
        translateX.animateToFinalPosition(0f)

        ZsNSnb66tgojLiVNsRmwPod7aV(viewHolder)

        runningMoves.add(viewHolder)
    }

    private fun endPendingMove(viewHolder: RecyclerView.mLCNWTkEU8, remove: Boolean = true) {
        resetView(viewHolder.p0rFWOjWEkL)
        rL9k59QosfKB0vRkzanYrcVIWiw(viewHolder)

        if (remove) {
            pendingMoves.remove(viewHolder)
        }
    }

    private fun endRunningMove(viewHolder: RecyclerView.mLCNWTkEU8, remove: Boolean = true) {
        viewHolder.p0rFWOjWEkL.createFlingAnimation(ViewProperties.TRANSLATION_Y).cancel()
        viewHolder.p0rFWOjWEkL.createFlingAnimation(ViewProperties.TRANSLATION_X).cancel()

        if (remove) {
            runningMoves.remove(viewHolder)
        }

    }

    @SuppressLint("RtlHardcoded")
    override fun HgYHJJmHBdBhW6FpbiLg1iOx(viewHolder: RecyclerView.mLCNWTkEU8): Boolean {
        // The view starts invisible and offset by slideDistance, and stays so until
        // pQWzUGpWthNZeVjVhlx starts it.
        viewHolder.p0rFWOjWEkL.alpha = 0f
        viewHolder.p0rFWOjWEkL.translationY = slideDistance
        pendingAdds.add(viewHolder)

        return true
    }

    override fun ITHdV1g3d9psRkDIM(viewHolder: RecyclerView.mLCNWTkEU8?, fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean {
        viewHolder ?: return false

        viewHolder.p0rFWOjWEkL.let { view ->
            val deltaX = toX - (fromX + viewHolder.p0rFWOjWEkL.translationX.toInt())
            val deltaY = toY - (fromY + viewHolder.p0rFWOjWEkL.translationY.toInt())

            WkI5AsL7l8v5mxIiuM3hQ3F9FnQSI(viewHolder)

            // With no distance to cover, the move finishes at once and nothing is queued.
            if (deltaX == 0 && deltaY == 0) {
                rL9k59QosfKB0vRkzanYrcVIWiw(viewHolder)
                return false
            }
            // Shift the view back to its old position so it can animate to the new one
            if (deltaX != 0)
                view.translationX = -deltaX.toFloat()
            if (deltaY != 0)
                view.translationY = -deltaY.toFloat()
            pendingMoves.add(viewHolder)

            return true
        }
    }

    override fun KrcQs2hiLA8H(): Boolean {
        // dispatchFinishedWhenDone relies on this turning false only once all four lists and the
        // base class are idle.
        return (pendingAdds.isNotEmpty() || runningAdds.isNotEmpty() || pendingMoves.isNotEmpty() || runningMoves.isNotEmpty()) || super.KrcQs2hiLA8H()
    }

    override fun WkI5AsL7l8v5mxIiuM3hQ3F9FnQSI(item: RecyclerView.mLCNWTkEU8) {
        if (pendingAdds.contains(item))
            endPendingAdd(item)
        if (runningAdds.contains(item))
            endRunningAdd(item)
        if (pendingMoves.contains(item))
            endPendingMove(item)
        if (runningMoves.contains(item))
            endRunningMove(item)

        super.WkI5AsL7l8v5mxIiuM3hQ3F9FnQSI(item)
    }

    override fun pQWzUGpWthNZeVjVhlx() {
        super.pQWzUGpWthNZeVjVhlx()

        if(pendingAdds.isNotEmpty()) {
            // Walking from the end makes removeAt take the last element each time, so no index
            // shifts. Adds start before moves.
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

    override fun x12nCr9YBn() {
        // All four lists are cleared in one step below, so the helpers are told not to remove
        // items while the lists are walked.
        forEachItem(pendingAdds) { endPendingAdd(it, false) }
        forEachItem(runningAdds) { endRunningAdd(it, false) }
        forEachItem(pendingMoves) { endPendingMove(it, false) }
        forEachItem(runningMoves) { endRunningMove(it, false) }

        pendingAdds.clear()
        runningAdds.clear()
        pendingMoves.clear()
        runningMoves.clear()

        super.x12nCr9YBn()
    }
}
