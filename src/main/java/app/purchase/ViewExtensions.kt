/*
 * Extension helpers that turn view, Lottie, spring and bottom-sheet callbacks into suspend calls
 * or one-shot actions, and that apply window insets from a view's original padding and margins.
 * Springs are cached in view tags per property, so repeated lookups reuse one animation. Most
 * waiting helpers return at once when there is nothing to wait for, and the cancellable ones
 * remove their listener on cancellation.
 */
package app.purchase

import android.animation.Animator
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.widget.EditText
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import dralalio.launcher.R
import dralalio.launcher.util.AnimatorEndListener
import dralalio.launcher.util.ViewUtils
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Returns the view's bounds on screen, computed with [View.getLocationOnScreen].
 */
fun View.getScreenBounds(): Rect {
    // Screen position plus current size: at (10, 20) with size 100x50 the result is Rect(10, 20,
    // 110, 70).
    val pos = IntArray(2)
    getLocationOnScreen(pos)
    return Rect(pos[0], pos[1], pos[0] + width, pos[1] + height)
}

/**
 * Returns the spring animation cached in this view's tags for [property], creating and caching
 * a new one if there is none yet.
 */
fun View.getOrCreateSpring(
    property: DynamicAnimation.ViewProperty,
    stiffness: Float = 200f,
    dampingRatio: Float = 0.75f,
    startVelocity: Float? = null
): FlingAnimation {
    // Each supported property maps to its own tag id, so each property of a view keeps a separate
    // cached animation.
    val key = when (property) {
        ViewProperties.TRANSLATION_X -> R.id.translation_x
        ViewProperties.TRANSLATION_Y -> R.id.translation_y
        ViewProperties.TRANSLATION_Z -> R.id.translation_z
        ViewProperties.SCALE_X -> R.id.scale_x
        ViewProperties.SCALE_Y -> R.id.scale_y
        ViewProperties.ROTATION -> R.id.rotation
        ViewProperties.ROTATION_X -> R.id.rotation_x
        ViewProperties.ROTATION_Y -> R.id.rotation_y
        ViewProperties.X -> R.id.x
        ViewProperties.Y -> R.id.y
        ViewProperties.Z -> R.id.z
        ViewProperties.ALPHA -> R.id.alpha
        ViewProperties.SCROLL_X -> R.id.scroll_x
        ViewProperties.SCROLL_Y -> R.id.scroll_y
        else -> throw IllegalAccessException("Unknown ViewProperty: $property")
    }
    val existing = getTag(key) as? FlingAnimation
    // A cached instance is returned unchanged, so the stiffness, dampingRatio and startVelocity
    // arguments only take effect on the first call for a property.
    if (existing != null) return existing
    return SpringAnimation(this, property).apply {
        spring = SpringForce().apply {
            this.dampingRatio = dampingRatio
            this.stiffness = stiffness
        }
        if (startVelocity != null) {
            setStartVelocity(startVelocity)
        }
    }.also { setTag(key, it) }
}

fun LottieAnimationView.createAnimationEndListener(onEnd: (Animator.AnimatorListener) -> Unit): Animator.AnimatorListener {
    // Both end overloads pass the listener itself to onEnd, so the caller can remove exactly this
    // listener.
    val listener = object : AnimatorEndListener {
        override fun onAnimationEnd(animation: Animator?) = onEnd(this)
        override fun onAnimationEnd(animation: Animator?, isReverse: Boolean) = onEnd(this)
    }
    addAnimatorListener(listener)
    return listener
}

suspend fun LottieAnimationView.awaitAnimationFinished() {
    // Returns immediately when nothing is playing; otherwise it suspends until an end callback
    // resumes it.
    if (!isAnimating) return
    suspendCancellableCoroutine<Unit> { cont ->
        val listener = createAnimationEndListener { endListener ->
            removeAnimatorListener(endListener)
            cont.resume(Unit)
        }
        addAnimatorListener(listener)
        cont.invokeOnCancellation {
            removeAnimatorListener(listener)
        }
    }
}

suspend fun ViewPropertyAnimator.awaitEndAction() {
    suspendCancellableCoroutine<Unit> {
        // The continuation is resumed from the animator's end action; withEndAction sets this
        // action on the animator the caller is chaining.
        withEndAction {
            it.resume(Unit)
        }
    }
}

suspend fun FlingAnimation.awaitSpringEnd() {
    // A spring that is not running has no end event to wait for, so it returns without suspending.
    if (!isRunning) return
    suspendCoroutine<Unit> { cont ->
        addEndListener(object : DynamicAnimation.OnAnimationEndListener {
            override fun onAnimationEnd(
                animation: ViewProperties<out ViewProperties<*>>?,
                canceled: Boolean,
                value: Float,
                velocity: Float
            ) {
                // The listener is removed before resuming, so it fires once and does not keep a
                // reference to the continuation.
                removeEndListener(this)
                cont.resume(Unit)
            }
        })
    }
}

/**
 * Suspends until this spring ends. Unlike [awaitSpringEnd], the end listener is removed
 * again when the coroutine is cancelled.
 */
suspend fun FlingAnimation.awaitSpringAtRest() {
    if (!isRunning) return
    suspendCancellableCoroutine<Unit> { cont ->
        val listener = object : DynamicAnimation.OnAnimationEndListener {
            override fun onAnimationEnd(
                animation: ViewProperties<out ViewProperties<*>>?,
                canceled: Boolean,
                value: Float,
                velocity: Float
            ) {
                removeEndListener(this)
                cont.resume(Unit)
            }
        }
        addEndListener(listener)
        cont.invokeOnCancellation { removeEndListener(listener) }
    }
}

/**
 * Suspends until this view has been laid out, waiting for the next global layout
 * if it hasn't been yet.
 */
suspend fun View.awaitLaidOut() {
    // A view that is already laid out returns at once; otherwise the next global layout pass
    // resumes the coroutine.
    if (isLaidOut) return
    suspendCancellableCoroutine<Unit> { cont ->
        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // One-shot: the listener is removed on its first layout callback, so later layouts
                // cannot resume again.
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                cont.resume(Unit)
            }
        }
        cont.invokeOnCancellation {
            viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
        viewTreeObserver.addOnGlobalLayoutListener(listener)
    }
}

/**
 * Defaults to damping ratio 1, which is critical damping with no overshoot, unlike the 0.75
 * default in getOrCreateSpring.
 */
fun FlingAnimation.applySpringAnimation(
    stiffness: Float = 200f,
    dampingRatio: Float = 1f
) = apply {
    spring = SpringForce().apply {
        this.stiffness = stiffness
        this.dampingRatio = dampingRatio
    }
}

fun View.animateFadeIn(): ViewPropertyAnimator {
    // Fades to full opacity over 300 ms; the caller gets the animator back to chain onto it or
    // await it.
    return animate().alpha(1f).setDuration(300).setInterpolator(ViewUtils.Interpolators.fastOutSlowIn())
}

fun BottomSheetBehavior<*>.runOnBottomSheetHidden(runnable: () -> Unit) {
    // An already hidden sheet runs the action immediately, without registering a callback.
    if (state == BottomSheetBehavior.STATE_HIDDEN) {
        runnable()
    } else {
        // The callback is registered before the state is set to hidden, so the transition is
        // observed. It is never removed, so the runnable also runs on any later hide.
        addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    runnable()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })
        state = BottomSheetBehavior.STATE_HIDDEN
    }
}

fun EditText.setOnEditorActionCallback(actionId: Int, callback: () -> Unit) {
    // The second lambda parameter is the action id. Returning true consumes a matching action;
    // false leaves other actions to default handling.
    setOnEditorActionListener { _, v, _ ->
        if (v == actionId) {
            callback()
            return@setOnEditorActionListener true
        }
        return@setOnEditorActionListener false
    }
}

/**
 * The Rect only carries the four padding values (left, top, right, bottom), not a rectangle.
 */
private val View.paddingRect: Rect get() = Rect(paddingLeft, paddingTop, paddingRight, paddingBottom)

/**
 * Views whose layout params are not margin params report zero margins.
 */
private val View.marginRect: Rect get() = (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
    Rect(
        it.leftMargin,
        it.topMargin,
        it.rightMargin,
        it.bottomMargin
    )
} ?: Rect(0, 0, 0, 0)

fun FlingAnimation.setSpringConfig(spring: SpringForce): FlingAnimation {
    setSpring(spring)
    return this
}

/**
 * Calls [onInsets] with the view's original padding and margins whenever window insets are applied.
 */
fun View.listenWindowInsets(onInsets: View.(WindowInsets, Rect, Rect) -> Unit) {
    // Padding and margins are captured once, at registration. Each insets pass then gets these
    // originals, so inset-based offsets are not added on top of earlier ones.
    val originalPadding = this.paddingRect
    val originalMargin = this.marginRect
    setOnApplyWindowInsetsListener { v, insets ->
        v.onInsets(insets, originalPadding, originalMargin)
        // The insets are returned unchanged, not consumed, so they keep propagating.
        insets
    }
    requestApplyInsetsWhenAttached()
}

/** [listenWindowInsets] in the call form that takes the view; [onInsets] gets the view first. */
@JvmName("listenWindowInsetsOf")
fun listenWindowInsets(view: View, onInsets: (View, WindowInsets, Rect, Rect) -> Unit) =
    view.listenWindowInsets(onInsets)

fun View.requestApplyInsetsWhenAttached() {
    // An unattached view defers the request until attachment. The attach listener removes itself,
    // so it triggers only one request.
    if (isAttachedToWindow) {
        requestApplyInsets()
    } else {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                v.requestApplyInsets()
            }
            override fun onViewDetachedFromWindow(v: View) {}

        })
    }
}

inline fun ViewGroup.ensureChildCount(count: Int, buildChild: () -> View) {
    val childrenCount = childCount
    // Positive delta adds children and negative removes from the end. With 5 children, count 3
    // removes indices 3 and 4; count 7 builds and adds 2 new children.
    val delta = count - childrenCount
    if (delta == 0) return
    if (delta > 0) {
        repeat(delta) {
            addView(buildChild())
        }
    } else {
        removeViews(count, -delta)
    }
}

/** [awaitEndAction] in the call form that takes the animator. */
@JvmName("awaitEndActionOf")
suspend fun awaitEndAction(animator: ViewPropertyAnimator) = animator.awaitEndAction()

/** [awaitAnimationFinished] in the call form that takes the view. */
@JvmName("awaitAnimationFinishedOf")
suspend fun awaitAnimationFinished(view: LottieAnimationView) = view.awaitAnimationFinished()
