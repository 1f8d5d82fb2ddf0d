package dralalio.launcher.util

/** The URL launcher, under the name callers use for custom tabs. */
typealias CustomTabsLauncher = UrlLauncher
