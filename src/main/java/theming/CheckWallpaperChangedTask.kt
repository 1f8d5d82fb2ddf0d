/*
 * Works out a launcher color theme from the system wallpaper on a background thread and hands it
 * to a callback. On construction it compares the current wallpaper id with one saved in shared
 * preferences. It computes only when forced, when the ids differ, or when the id is -1.
 * computeTheme prefers platform WallpaperColors on API 27+. Otherwise it samples a drawable taken
 * from Muzei artwork, a live-wallpaper thumbnail or the static wallpaper. The color is made opaque
 * and turned into a palette, and hint bits decide dark text and dark theme.
 */
package theming

import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import app.purchase.AppUtils
import app.purchase.ColorHelper
import app.purchase.ColorSample
import app.purchase.MuzeiArtworkLoader
import app.purchase.WallpaperPalette
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.util.SdkVersionFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CheckWallpaperChangedTask(
    launcherContext: LauncherContext,
    private val wallpaperManager: WallpaperManager,
    force: Boolean,
    private val callback: (theme: WallpaperTheme) -> Unit,
) {
    private val context: Context = launcherContext.context
    private val savedWallpaperId = launcherContext.sharedPreferences.getInt("dralalio.launcher.key.WALLPAPER_ID", -1)
    private val currentWallpaperId = mWallpaperId

    init {
        // An id of -1 comes from a missing saved value or from API levels below 24, so on those
        // devices the theme is recomputed every time.
        if (force || currentWallpaperId != savedWallpaperId || currentWallpaperId == -1) {
            launcherContext.launch {
                withContext(Dispatchers.IO) {
                    // The theme is computed on the IO dispatcher, and the callback runs only for a
                    // non-null result, back in the launcher's coroutine context.
                    computeTheme()
                }?.let { callback(it) }
            }
        }
    }

    /**
     * A getter with no backing field, so it reads the wallpaper manager each time it is accessed.
     */
    private val mWallpaperId: Int
        get() = if (SdkVersionFlags.isAtLeastApi24) {
            wallpaperManager.getWallpaperId(WallpaperManager.FLAG_SYSTEM)
        } else {
            -1
        }

    private fun getWallpaperDrawable(): Drawable? {
        // handle Muzei Live Wallpaper
        val wallpaperInfo = wallpaperManager.wallpaperInfo
        // A live wallpaper is set, so there is no static drawable, and non-Muzei live wallpapers
        // fall back to their thumbnail.
        if (wallpaperInfo != null) {
            if (wallpaperInfo.packageName == "net.nurik.roman.muzei") {
                try {
                    MuzeiArtworkLoader.getCurrentArtworkBitmap(context)?.let {
                        return BitmapDrawable(null, it)
                    }
                    return null
                } catch (e: Throwable) {
                    return null
                }
            }
            return wallpaperInfo.loadThumbnail(context.packageManager)
        }

        return try {
            wallpaperManager.drawable
        } catch (e: Exception) {
            null
        }
    }

    fun computeTheme(): WallpaperTheme? {
        var c: Int? = null
        var b = 0

        if (SdkVersionFlags.isAtLeastApi27) {
            val wc = wallpaperManager.getWallpaperColors(WallpaperManager.FLAG_SYSTEM)
            if (wc != null) {
                c = wc.primaryColor.toArgb()
                try {
                    // getColorHints is reached by reflection, and if the call fails b stays 0,
                    // meaning light text and a light theme.
                    b = (WallpaperColors::class.java.getDeclaredMethod("getColorHints").invoke(wc) as Int)
                } catch (e: Exception) {
                    AppUtils.logError(e, "getColorHints not available")
                }
            }
        }

        if (c == null) {
            getWallpaperDrawable()?.let { d ->
                // a recycled bitmap cannot be sampled
                val sample = if (d is BitmapDrawable) {
                    if (!d.bitmap.isRecycled) {
                        try {
                            ColorSample.fromBitmap(d.bitmap)
                        } catch (e: Exception) {
                            null
                        }
                    } else {
                        null
                    }
                } else {
                    ColorSample.fromDrawable(d)
                }
                sample?.let {
                    c = it.color
                    b = it.hints
                }
            }
        }

        val color = c
        // A missing color or a color of 0 produces no theme.
        if (color == null || color == 0) return null

        val palette = WallpaperPalette.fromPrimaryColor(
            context,
            if (Color.alpha(color) != 255) ColorHelper.withAlpha(color, 255) else color)

        palette ?: return null

        // Bit 0 of the hints marks dark text and bit 1 marks a dark theme, so hints of 3 set both
        // flags and hints of 2 set only the dark theme.
        val isTextDark = b and 1 == 1
        val isDark = b and 2 == 2
        return WallpaperTheme(
            currentWallpaperId,
            palette,
            isTextDark,
            isDark)
    }

    class WallpaperTheme(
        val wallpaperId: Int,
        val color: WallpaperPalette,
        val darkText: Boolean,
        val darkTheme: Boolean)

    companion object
}
