package dralalio.launcher.util

import android.animation.Animator

/** An [Animator.AnimatorListener] that only needs the end overridden. */
interface AnimatorEndListener : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}
