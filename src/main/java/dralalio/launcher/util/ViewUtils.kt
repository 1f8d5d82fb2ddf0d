package dralalio.launcher.util

import android.animation.Animator
import android.app.ActivityOptions
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.animation.BounceInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.EditText
import androidx.core.view.ViewCompat
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.FloatPropertyCompat
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.interpolator.view.animation.FastOutLinearInInterpolator
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import app.purchase.requestApplyInsetsWhenAttached
import app.purchase.setOnEditorActionCallback
import kotlin.math.hypot

/**
 * View helpers shared across the app: launch options for starting activities from a view,
 * the standard interpolators and the fade animations.
 */
object ViewUtils {

    @JvmStatic
    val instance: ViewUtils
        get() = this

    /** The standard interpolators. */
    object Interpolators {
        @JvmStatic
        fun fastOutSlowIn(): Interpolator = FastOutSlowInInterpolator()

        /** Views coming in decelerate to their place. */
        @JvmStatic
        fun enterInterpolator(): Interpolator = LinearOutSlowInInterpolator()

        /** Views going out accelerate away. */
        @JvmStatic
        fun exitInterpolator(): Interpolator = FastOutLinearInInterpolator()
    }

    fun enterInterpolator(): Interpolator = Interpolators.enterInterpolator()

    fun exitInterpolator(): Interpolator = Interpolators.exitInterpolator()

    fun getShowInterpolator(): Interpolator = Interpolators.enterInterpolator()

    fun getHideInterpolator(): Interpolator = Interpolators.exitInterpolator()

    fun slideInInterpolator(): Interpolator = Interpolators.enterInterpolator()

    fun slideOutInterpolator(): Interpolator = Interpolators.exitInterpolator()

    fun decelerateInterpolator(): Interpolator = DecelerateInterpolator()

    fun skipFastSlowInterpolator(): Interpolator = Interpolators.fastOutSlowIn()

    fun createInterpolator(): Interpolator = Interpolators.fastOutSlowIn()

    fun bounceInterpolator(): Interpolator = BounceInterpolator()

    // ---- launch options -------------------------------------------------------------------

    /**
     * Options that let the started activity scale up from [view]; null without a view.
     */
    @JvmStatic
    fun getViewOptions(view: View?): Bundle? {
        if (view == null) return null
        return ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height).toBundle()
    }

    fun createLaunchOptions(view: View?): Bundle? = getViewOptions(view)
    fun getLaunchOptions(view: View?): Bundle? = getViewOptions(view)
    fun getActivityOptions(view: View?): Bundle? = getViewOptions(view)
    fun optionsBundle(view: View?): Bundle? = getViewOptions(view)
    fun makeOptions(view: View?): Bundle? = getViewOptions(view)
    fun makeBundle(view: View?): Bundle? = getViewOptions(view)
    fun makeScaleUpOptions(view: View?): Bundle? = getViewOptions(view)
    fun getTransitionBundle(view: View?): Bundle? = getViewOptions(view)
    fun createLaunchBundle(view: View?): Bundle? = getViewOptions(view)
    fun getOptions(view: View?): Bundle? = getViewOptions(view)
    fun getBundle(view: View?): Bundle? = getViewOptions(view)

    /**
     * Options for an activity started without a source view: a plain fade.
     */
    @JvmStatic
    fun getDefaultOptions(context: Context): Bundle =
        ActivityOptions.makeCustomAnimation(context, android.R.anim.fade_in, android.R.anim.fade_out).toBundle()

    fun createDefaultLaunchOptions(context: Context): Bundle = getDefaultOptions(context)
    fun getDefaultLaunchOptions(context: Context): Bundle = getDefaultOptions(context)
    fun makeDefaultOptions(context: Context): Bundle = getDefaultOptions(context)
    fun defaultOptions(context: Context): Bundle = getDefaultOptions(context)
    fun getDefaultBundle(context: Context): Bundle = getDefaultOptions(context)
    fun makeActivityOptions(context: Context): Bundle = getDefaultOptions(context)

    // ---- fades ---------------------------------------------------------------------------

    @JvmStatic
    @JvmOverloads
    fun fadeIn(view: View, duration: Long = 300L): ViewPropertyAnimator =
        view.animate().alpha(1f).setDuration(duration).setInterpolator(Interpolators.fastOutSlowIn())

    @JvmStatic
    @JvmOverloads
    fun fadeOut(view: View, duration: Long = 300L): ViewPropertyAnimator =
        view.animate().alpha(0f).setDuration(duration).setInterpolator(Interpolators.fastOutSlowIn())

    fun fadeInAnimator(view: View): ViewPropertyAnimator = fadeIn(view)

    fun fadeOutAnimator(view: View): ViewPropertyAnimator = fadeOut(view)

    fun animateFadeIn(view: View, duration: Long = 300L): ViewPropertyAnimator = fadeIn(view, duration)

    fun animateFadeOut(view: View, duration: Long = 300L): ViewPropertyAnimator = fadeOut(view, duration)

    /** Fades in after a short delay, so views shown one after another come in staggered. */
    fun fadeInDelayed(view: View): ViewPropertyAnimator = fadeIn(view).setStartDelay(200L)

    fun fadeOutDelayed(view: View): ViewPropertyAnimator = fadeOut(view).setStartDelay(200L)

    /** Fades the view in from transparent. */
    fun animateProperty(view: View): ViewPropertyAnimator {
        view.alpha = 0f
        return fadeIn(view)
    }

    /** Fades the view in from transparent over [duration] ms. */
    fun pulse(view: View, duration: Long): ViewPropertyAnimator {
        view.alpha = 0f
        return fadeIn(view, duration)
    }

    fun pulse(view: View, duration: Int): ViewPropertyAnimator = pulse(view, duration.toLong())

    /** Fades the view out again (the counterpart of [pulse]). */
    fun animator(view: View): ViewPropertyAnimator = fadeOut(view)

    /** Fades out the dim background of a dialog that is dismissed. */
    fun animateDismiss(view: View): ViewPropertyAnimator =
        view.animate().alpha(0f).setDuration(200L).setInterpolator(Interpolators.exitInterpolator())

    /** Shrinks and fades a dismissed dialog back to the state its show animation starts from. */
    fun notifyDismissed(view: View): ViewPropertyAnimator =
        view.animate().scaleX(0.8f).scaleY(0.8f).alpha(0f).setDuration(200L)
            .setInterpolator(Interpolators.exitInterpolator())

    /** A circular reveal of [view] from the point ([centerX], [centerY]) in its coordinates. */
    fun animateTranslation(view: View, centerX: Int, centerY: Int): Animator? {
        val radius = hypot(view.width.toDouble(), view.height.toDouble()).toFloat()
        return ViewAnimationUtils.createCircularReveal(view, centerX, centerY, 0f, radius)
    }

    fun animateTranslation(view: View, centerX: Float, centerY: Float): Animator? =
        animateTranslation(view, centerX.toInt(), centerY.toInt())

    /**
     * Calls [onEnd] once every one of [animations] has ended; canceled is true when any of
     * them was canceled.
     */
    fun onAllAnimationsEnd(onEnd: (canceled: Boolean) -> Unit, vararg animations: SpringAnimation) {
        var remaining = animations.size
        var anyCanceled = false
        for (animation in animations) {
            animation.addEndListener(object : DynamicAnimation.OnAnimationEndListener {
                override fun onAnimationEnd(
                    animation: DynamicAnimation<out DynamicAnimation<*>>?,
                    canceled: Boolean,
                    value: Float,
                    velocity: Float
                ) {
                    animation?.removeEndListener(this)
                    anyCanceled = anyCanceled || canceled
                    remaining--
                    if (remaining == 0) {
                        onEnd(anyCanceled)
                    }
                }
            })
        }
    }

    // ---- view properties ------------------------------------------------------------------

    private val elevation = object : FloatPropertyCompat<View>("elevation") {
        override fun getValue(view: View): Float = ViewCompat.getElevation(view)

        override fun setValue(view: View, value: Float) {
            ViewCompat.setElevation(view, value)
        }
    }

    /** The view's elevation as a spring-animatable property. */
    val elevationProperty: FloatPropertyCompat<View>
        get() = elevation

    fun elevationProperty(): FloatPropertyCompat<View> = elevation

    fun setViewElevation(view: View, elevation: Float) {
        ViewCompat.setElevation(view, elevation)
    }

    @JvmStatic
    fun setBackgroundTintList(view: View, tint: ColorStateList?) {
        ViewCompat.setBackgroundTintList(view, tint)
    }

    /** The view's margins; all zero when its layout params have none. */
    fun getMarginRect(view: View): Rect {
        val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return Rect()
        return Rect(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin)
    }

    fun requestInsetsWhenAttached(view: View) {
        view.requestApplyInsetsWhenAttached()
    }

    fun setOnEditorActionCallback(editText: EditText, actionId: Int, callback: () -> Unit) {
        editText.setOnEditorActionCallback(actionId, callback)
    }
}
