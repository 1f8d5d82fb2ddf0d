package dralalio.launcher.text

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import support.ColorResolver
import dralalio.launcher.R
import dralalio.launcher.util.LinkOpener

class HelpLinkSpan(private val prompt: FontAddPrompt) : ClickableSpan() {
    /**
     * Opens the help article in a custom tab with the manager's context.
     */
    override fun onClick(widget: View) {
        LinkOpener.instance.openCustomTab(
            prompt.manager.context,
            "https://help.example/article/79-custom-fonts"
        )
    }

    /**
     * Replaces the default link style: mid-blue color resource, always underlined.
     */
    override fun updateDrawState(tp: TextPaint) {
        tp.color = ColorResolver.getColor(prompt.manager.context, R.color.niagara_mid_blue)
        tp.isUnderlineText = true
    }
}
