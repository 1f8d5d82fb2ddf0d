package app.purchase

import dralalio.launcher.core.LauncherRoot

/**
 * HomeScreen's name for the home layout metrics: its grid is the root's LauncherLayoutMetrics,
 * onGridChanged is the metrics' onLayoutChanged, and the clock tile's height is the top padding
 * above the favourites (set, then saved with commit).
 */
typealias GridConfig = LauncherLayoutMetrics

val LauncherRoot.grid: GridConfig
    get() = layoutMetrics

fun GridConfig.setClockHeight(height: Int) = setFavoritesTopPadding(height)

fun GridConfig.defaultClockHeight(): Int = getBaseFavoritesTopPadding()

fun GridConfig.commit() = savePadding()
