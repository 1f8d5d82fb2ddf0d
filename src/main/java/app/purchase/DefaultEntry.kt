package app.purchase

import dralalio.launcher.core.LauncherRoot

/**
 * The entry in front before any screen (HomeScreenController.initControllers): it has no rows and
 * follows no feed. Its key is none of the real screens', so the first switch to a real screen
 * (showFab, showSwipeSettings ...) takes place.
 */
class DefaultEntry(launcher: LauncherRoot) : AppEntry(launcher, ItemSource.DEFAULT, arrayOf(), null)
