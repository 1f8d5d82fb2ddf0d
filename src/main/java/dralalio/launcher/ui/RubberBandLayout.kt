package dralalio.launcher.ui

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Layout whose children follow the list's overscroll with a rubber-band resistance and spring
 * back when it is animated to 0.
 */
open class RubberBandLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private var animator: ValueAnimator? = null
    private var offset = 0f

    /**
     * The current offset of the children: positive when pulled past the top, negative past the
     * bottom. Setting it applies a scroll delta: the offset moves against the delta, the further
     * it already is, the less, and it does not cross 0 when the delta points back.
     */
    var overscroll: Float
        get() = offset
        set(delta) {
            animator?.cancel()
            val size = if (height > 0) height.toFloat() else 1f
            val resistance = (1f - abs(offset) / size).coerceIn(0f, 1f) * 0.5f
            var next = offset - delta * resistance
            if (offset > 0f && next < 0f || offset < 0f && next > 0f) next = 0f
            applyOffset(next)
        }

    /** Animates the children's offset to [target]. */
    fun animateOverscroll(target: Float) {
        animator?.cancel()
        if (offset == target) return
        animator = ValueAnimator.ofFloat(offset, target).apply {
            addUpdateListener { applyOffset(it.animatedValue as Float) }
            start()
        }
    }

    private fun applyOffset(value: Float) {
        offset = value
        for (i in 0 until childCount) {
            getChildAt(i).translationY = value
        }
    }
}
