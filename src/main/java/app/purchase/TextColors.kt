/*
 * Picks title and body text colours for a background. It asks ColorUtils for the least alpha at
 * which white, and then black, reaches each contrast ratio. Both texts share one of the two
 * colours when it passes for both; otherwise each text takes its own.
 */
package app.purchase

import android.graphics.Color
import androidx.core.graphics.ColorUtils

/**
 * Title and body text colours readable on [backgroundColor]: white, or else black, at the least
 * alpha that keeps a contrast of 3.0 (title) and 4.5 (body).
 */
class TextColors(backgroundColor: Int) {
    val titleColor: Int
    val bodyColor: Int

    init {
        // calculateMinimumAlpha needs an opaque background, so the background's alpha is forced to
        // 255 first.
        val background = ColorUtils.setAlphaComponent(backgroundColor, 255)
        val lightBody = ColorUtils.calculateMinimumAlpha(Color.WHITE, background, 4.5f)
        val lightTitle = ColorUtils.calculateMinimumAlpha(Color.WHITE, background, 3.0f)
        // -1 means that even fully opaque white misses the ratio. White is used only when it meets
        // both ratios, so the title and body keep the same hue.
        if (lightBody != -1 && lightTitle != -1) {
            bodyColor = ColorUtils.setAlphaComponent(Color.WHITE, lightBody)
            titleColor = ColorUtils.setAlphaComponent(Color.WHITE, lightTitle)
        } else {
            val darkBody = ColorUtils.calculateMinimumAlpha(Color.BLACK, background, 4.5f)
            val darkTitle = ColorUtils.calculateMinimumAlpha(Color.BLACK, background, 3.0f)
            if (darkBody != -1 && darkTitle != -1) {
                bodyColor = ColorUtils.setAlphaComponent(Color.BLACK, darkBody)
                titleColor = ColorUtils.setAlphaComponent(Color.BLACK, darkTitle)
            } else {
                // Neither colour fits both texts, so each text takes white if white meets its own
                // ratio, and black otherwise.
                bodyColor = if (lightBody != -1) ColorUtils.setAlphaComponent(Color.WHITE, lightBody)
                else ColorUtils.setAlphaComponent(Color.BLACK, darkBody)
                titleColor = if (lightTitle != -1) ColorUtils.setAlphaComponent(Color.WHITE, lightTitle)
                else ColorUtils.setAlphaComponent(Color.BLACK, darkTitle)
            }
        }
    }
}
