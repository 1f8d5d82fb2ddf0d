/*
 * Holds a promotion's theme, content and message text, with the message resolved from a string id
 * by default; construction throws when title, subtitle and link are all null.
 */
package app.purchase

import android.content.Context
import android.graphics.drawable.Drawable
import dralalio.launcher.R

class PromoMessage(
    private val context: Context,
    val theme: PromoTheme,
    val content: PromoContent<String>,
    id: Int = 0,
    val message: CharSequence = context.getString(id),
    val dismissible: Boolean
) {

    init {
        require(content.title != null || content.subtitle != null || content.link != null)
    }

    val icon: Drawable?
        get() = context.getDrawable(R.drawable.promotion_black_friday)
}
