package common

import android.content.Context
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

/**
 * A tutorial's animation: an animated vector drawable, or null when the resource isn't one.
 */
object TutorialAnimation {
    fun load(context: Context, resId: Int): AnimatedVectorDrawableCompat? =
        AnimatedVectorDrawableCompat.create(context, resId)
}

/**
 * [callback] hears each time the animation ends.
 */
fun AnimatedVectorDrawableCompat.onLoaded(callback: DrawableCallback) {
    registerAnimationCallback(callback)
}
