package dralalio.launcher.core

/** The launcher's root object under its other name. */
typealias Launcher = LauncherRoot
