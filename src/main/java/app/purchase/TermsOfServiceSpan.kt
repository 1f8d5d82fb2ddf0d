package app.purchase

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.style.ClickableSpan
import android.view.View

/** The "terms of service" link of the first-start terms: opens the terms in the browser. */
class TermsOfServiceSpan(private val context: Context) : ClickableSpan() {
    override fun onClick(widget: View) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://launcher.example/terms")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
