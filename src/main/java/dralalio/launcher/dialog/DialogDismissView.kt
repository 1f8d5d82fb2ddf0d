/*
 * A view that draws nothing and turns a tap into a click. It records where a press began, drops
 * the press once the finger moves past the system touch slop, and calls performClick on release
 * only if the press is still held. It consumes every touch event it receives.
 */
package dralalio.launcher.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

class DialogDismissView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    private var pressed = false
    private var downX = 0f;
    private var downY = 0f;

    init {
        setWillNotDraw(true)
    }

    // Used when the view is inflated from XML.
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                pressed = true
            }
            MotionEvent.ACTION_MOVE -> {
                // Slop is checked on each axis alone, not as a distance. With a slop of 8 px, a
                // move of 6 px in x and 6 px in y keeps the press.
                if (pressed && (abs(event.x - downX) > touchSlop || abs(event.y - downY) > touchSlop)) {
                    pressed = false
                }
            }
            MotionEvent.ACTION_UP -> {
                if (pressed) {
                    performClick()
                }
            }
        }
        return true
    }
}
