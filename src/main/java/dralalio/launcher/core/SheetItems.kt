package dralalio.launcher.core

/** The snapshot of the database read at boot under its other name. */
typealias SheetItems = LauncherSnapshot
