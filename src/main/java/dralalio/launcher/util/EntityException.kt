package dralalio.launcher.util

/** Thrown when an item (shortcut, widget, intent) can't be turned into a valid entity. */
class EntityException(message: String) : RuntimeException(message)
