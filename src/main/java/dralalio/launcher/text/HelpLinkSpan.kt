/*
 * Clickable text span that opens the custom-font help article in a custom tab and draws itself
 * underlined in the mid-blue colour.
 */
package dralalio.launcher.text

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import dralalio.launcher.text.CustomFontManager.FontAddPrompt
import dralalio.launcher.R
import dralalio.launcher.util.UrlLauncher

class HelpLinkSpan(private val prompt: FontAddPrompt) : ClickableSpan() {
    override fun onClick(widget: View) {
        UrlLauncher.openCustomTab(
            prompt.manager.context,
            "https://help.example/article/79-custom-fonts"
        )
    }

    override fun updateDrawState(tp: TextPaint) {
        // The colour is resolved from the manager's context on every draw and replaces the paint's
        // default link colour.
        tp.color = ContextCompat.getColor(prompt.manager.context, R.color.niagara_mid_blue)
        tp.isUnderlineText = true
    }
}
