package dralalio.launcher.util

/** The launch options of [ViewUtils], under the name callers use. */
typealias LaunchOptions = ViewUtils
