package app.purchase

import android.app.WallpaperColors
import android.app.WallpaperManager
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import dralalio.launcher.core.LauncherContext

/**
 * The theming manager from API 27 on: it hears of wallpaper colour changes from the
 * WallpaperManager and refreshes the wallpaper theme then.
 */
@RequiresApi(27)
class LegacyThemingManager(launcher: LauncherContext) : ThemingManager(launcher),
    WallpaperManager.OnColorsChangedListener {

    init {
        wallpaperManager.addOnColorsChangedListener(this, Handler(Looper.getMainLooper()))
    }

    override fun onColorsChanged(colors: WallpaperColors?, which: Int) {
        if (which and WallpaperManager.FLAG_SYSTEM != 0) {
            refreshWallpaper()
        }
    }

    override fun onRelease() {
        wallpaperManager.removeOnColorsChangedListener(this)
    }
}
