// Host gap, not app code: Robolectric 4.18.1's wallpaper shadow names this Android 16 class in its method
// signatures, and android-all for SDK 35 lacks it, so the shadow can't be read. This empty class lets it load.
package android.app.wallpaper;

public final class WallpaperDescription {}
