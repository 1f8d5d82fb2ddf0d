/*
 * A MaterialButton base with fully rounded corners, fixed padding and minimum height, and centered
 * text. It adds a stroke width and a scale-down state animator. Its typeface comes from the
 * launcher settings' font family, chosen by the isFontExtravagant attribute. The companion builds
 * two-line labels with a smaller subtitle for such buttons.
 */
package dralalio.launcher.ui

import android.animation.AnimatorInflater
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.view.Gravity
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import com.google.android.material.button.MaterialButton
import com.google.android.material.shape.ShapeAppearanceModel

@Suppress("LeakingThis")
open class ButtonDefaultBackground @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : MaterialButton(context, attrs, defStyle) {

    init {
        val cornerSize = resources.getDimension(R.dimen.corner_radius_very_large)
        val shapeAppearance = ShapeAppearanceModel.Builder().apply {
            setAllCorners(0, cornerSize)
        }

        val horizontalPadding = context.resources.getDimensionPixelSize(R.dimen.material32)
        val verticalPadding = context.resources.getDimensionPixelSize(R.dimen.material8)

        // Lines are 1.25 times the font's default height, with no extra spacing added. This
        // matters for the two-line labels from formatWithSubtitle.
        setLineSpacing(0f, 1.25f)
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        minHeight = context.resources.getDimensionPixelSize(R.dimen.material72)
        gravity = Gravity.CENTER

        strokeWidth = context.resources.getDimensionPixelSize(R.dimen.stroke_width_button)
        shapeAppearanceModel = shapeAppearance.build()

        // When isFontExtravagant is not set, getBoolean below returns true.
        val styledAttributes = context.obtainStyledAttributes(attrs, intArrayOf(R.attr.isFontExtravagant))
        typeface = LauncherApplication.launcherApp(context).settings
                .fontFamily()
                .pick(styledAttributes.getBoolean(0, true), true)

        stateListAnimator = AnimatorInflater.loadStateListAnimator(context, R.animator.selection_scale_down)
        // Recycled only after the boolean has been read. The TypedArray must not be used after
        // this call.
        styledAttributes.recycle()
    }

    companion object {
        /** Appends [subtitle] on a new line in a smaller size, if it is not empty. */
        fun formatWithSubtitle(text: CharSequence?, subtitle: CharSequence?): CharSequence? = when {
            // A null or empty subtitle returns text unchanged, which may itself be null.
            subtitle.isNullOrEmpty() -> text
            else -> {
                // The subtitle is drawn at about 86% of the text size. For example, "Play" with
                // subtitle "Beta" becomes "Play\nBeta", with only "Beta" shrunk.
                val smallSubtitle = RelativeSizeSpan(0.85714285f)
                val span = SpannableStringBuilder().apply {
                    append(text)
                    append('\n')
                    append(subtitle, smallSubtitle, 0)
                }
                span
            }
        }
    }
}
