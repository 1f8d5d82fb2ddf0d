package app

import android.content.Intent

/**
 * Checks of the intents a Locale/Tasker plug-in host sends.
 */
object PluginIntents {

    /**
     * Whether the extras of [intent] can be read. A host app can put a private Serializable or
     * Parcelable class in them, which throws when the Bundle is unparcelled here.
     */
    fun isValid(intent: Intent?): Boolean {
        if (intent == null) return false
        return try {
            // Reading a key forces the Bundle to unparcel.
            intent.extras?.containsKey(null)
            true
        } catch (e: Exception) {
            false
        }
    }
}
