package dralalio.launcher.util

/** The launcher helpers, under the name callers use for haptic feedback. */
typealias Haptic = LauncherUtil
