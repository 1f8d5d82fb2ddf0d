package dralalio.launcher.util

import android.view.animation.Animation

/** An [Animation.AnimationListener] that only needs the end overridden. */
abstract class AnimationEndListener : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {}

    override fun onAnimationRepeat(animation: Animation?) {}
}
