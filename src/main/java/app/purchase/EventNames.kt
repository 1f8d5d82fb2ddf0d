package app.purchase

import java.util.Locale

/** The analytics event name of an item action: the action's constant in lower case. */
object EventNames {
    fun eventName(type: EventType): String? = type.name.lowercase(Locale.ROOT)
}
