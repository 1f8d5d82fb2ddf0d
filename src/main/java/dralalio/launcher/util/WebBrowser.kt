package dralalio.launcher.util

/** The URL launcher, under the name callers use. */
typealias WebBrowser = UrlLauncher
