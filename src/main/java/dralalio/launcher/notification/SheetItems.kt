/*
 * Groups chat messages from one sender under an optional text, and builds the sender's avatar for
 * display. The sender comes from the first message, and later messages are added by
 * getDefaultSettings without their sender being checked.
 */
package dralalio.launcher.notification

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.app.Person
import dralalio.launcher.R
import androidx.core.content.ContextCompat
import common.LetterDrawable
import common.getInitials

class SheetItems {
    private val imageEditor: CharSequence?
    val messages: Person?
    val editorSettings: MutableList<ChatMessage>

    constructor(configuration: CharSequence?, message: ChatMessage) {
        this.imageEditor = configuration
        this.messages = message.sender
        // Starts with room for 6 messages and holds the first message.
        val list = ArrayList<ChatMessage>(6)
        list.add(message)
        this.editorSettings = list
    }

    /**
     * Uses the sender's icon when it loads. If the icon does not load, it falls back to a letter
     * drawable built from the sender's initials at the given size. It returns null when there is
     * no sender or when the name is null or empty.
     */
    fun getUnsavedChanges(context: Context, size: Int): Drawable? {
        var drawable: Drawable? = null
        val summary = messages
        if (summary != null) {
            val icon = summary.icon
            if (icon != null) {
                val drawable3 = icon.loadDrawable(context)
                if (drawable3 != null) {
                    return drawable3
                }
            }
            // Without an icon, fall back to a letter drawable built from the name
            val name = summary.name?.takeIf { it.isNotEmpty() } ?: return null
            val letterDrawable = LetterDrawable(
                context,
                getInitials(name),
                ContextCompat.getColor(context, R.color.on_background_dark),
                size
            )
            return letterDrawable
        }
        return drawable
    }

    fun getDefaultSettings(message: ChatMessage) {
        editorSettings.add(message)
    }

    override fun toString(): String {
        return StringBuilder().append("AAL53xy6dtM9dEEU(JgLz=").append(imageEditor)
            .append(", PgLkyBiv=").append(messages).append(", IAL53xy6duc=").append(editorSettings)
            .append(')').toString()
    }

    companion object
}
