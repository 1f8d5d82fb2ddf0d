/*
 * Carries an optional blurb and bundle and turns them into an activity result for a plugin-edit
 * flow.
 */
package app.purchase

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class LocaleEditResult(
    private val blurb: String? = null,
    private val bundle: Bundle? = null,
) : PluginActivity(null) {

    override fun setActivityResult(activity: Activity) {
        // The result is OK only when both values were given, with both stored as extras.
        // Otherwise, including with the default constructor, it is CANCELED.
        if (blurb != null && bundle != null) {
            val resultIntent = Intent()
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle)
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb)
            activity.setResult(Activity.RESULT_OK, resultIntent)
        } else {
            activity.setResult(Activity.RESULT_CANCELED)
        }
    }
}
