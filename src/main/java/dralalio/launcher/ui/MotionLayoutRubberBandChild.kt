package dralalio.launcher.ui

import android.content.Context
import android.util.AttributeSet
import android.view.ViewTreeObserver
import androidx.constraintlayout.motion.widget.MotionLayout

/**
 * Toolbar MotionLayout that stands beside a [RubberBandLayout] and follows its overscroll, so the
 * header moves with the list when it is pulled past its top.
 */
open class MotionLayoutRubberBandChild @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : MotionLayout(context, attrs, defStyle) {

    private val followOverscroll = ViewTreeObserver.OnPreDrawListener {
        translationY = rubberBandLayout?.overscroll?.coerceAtLeast(0f) ?: 0f
        true
    }

    var rubberBandLayout: RubberBandLayout? = null
        set(value) {
            field?.viewTreeObserver?.removeOnPreDrawListener(followOverscroll)
            field = value
            value?.viewTreeObserver?.addOnPreDrawListener(followOverscroll)
        }
}
