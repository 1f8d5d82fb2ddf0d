package app.purchase

/** Checks whether the wallpaper changed and computes its theme; theming/CheckWallpaperChangedTask is the class. */
typealias WallpaperChanger = theming.CheckWallpaperChangedTask
