package common

/** The icon settings live in package dralalio.launcher.icon; files that import common.IconPackPrefs get them. */
typealias IconPackPrefs = dralalio.launcher.icon.IconPackPrefs
