package app.purchase

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.style.ClickableSpan
import android.view.View

/** The "privacy policy" link of the first-start terms: opens the policy in the browser. */
class PrivacyPolicySpan(private val context: Context) : ClickableSpan() {
    override fun onClick(widget: View) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://launcher.example/privacy")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
