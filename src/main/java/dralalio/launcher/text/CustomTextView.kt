/*
 * Text view that, when created, swaps its typeface for the one the root screen's text renderer
 * resolves from the current typeface and the isFontExtravagant attribute.
 */
package dralalio.launcher.text

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication

class CustomTextView(
    context: Context,
    set: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatTextView(context, set, defStyleAttr) {

    /**
     * Two-argument constructor used by layout inflation.
     */
    constructor(context: Context, set: AttributeSet?) : this(context, set, 0)

    init {
        context.obtainStyledAttributes(set, intArrayOf(R.attr.isFontExtravagant)).also { ta ->
            typeface = LauncherApplication.obtainRootScreen(context)!!.textRenderer.resolveTypeface(typeface, ta)
            ta.recycle()
        }
    }
}
