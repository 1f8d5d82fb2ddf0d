package common

/**
 * The activity a Sesame result is pinned for, if it names one (ShortcutMapper.fromSesameShortcut
 * looks its stored sort order up first).
 */
typealias PinContext = LaunchTarget?
