package dralalio.launcher.scrollbar

import android.animation.ValueAnimator

class ScrollbarController {
    /**
     * Copies the animator's fraction into labelProgress and redraws on every frame.
     */
    private class FractionUpdateListener(private val anim: ValueAnimator, val parent: ScrollbarController) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            parent.labelProgress = anim.animatedFraction
            parent.view.invalidate()
        }
    }

    private class FadeUpdateListener(private val anim: ValueAnimator, val parent: ScrollbarController) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            // The factor is set first so the offset applies the new value. fromScroll is false
            // because this update comes from the fade.
            parent.setSmoothFactor(anim.animatedFraction)
            parent.applySmoothOffset(fromScroll = false)
            parent.view.invalidate()
        }
    }
}
