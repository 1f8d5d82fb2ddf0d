package common

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import dralalio.launcher.shortcut.ShortcutInfo3
import android.content.res.ColorStateList
import android.graphics.Typeface
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.purchase.ButtonObserver
import app.purchase.ButtonState
import app.purchase.AppEntry
import app.purchase.SearchState
import app.purchase.WallpaperPalette
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.widget.WidgetManager

/**
 * The root's `settings`: the launcher's one SharedPreferences (every SharedPreferences call is
 * handed to the root's `preferences`), and the home scrollbar's [ScrollNavigator].
 */
class SettingsController(private val widgets: WidgetManager) :
    SharedPreferences by widgets.getLauncher().preferences, ScrollNavigator {

    /**
     * While the scrollbar is dragged the widget host stops taking updates; it takes them again
     * once the drag ends.
     */
    override fun onScrollingChanged(scrolling: Boolean) {
        if (scrolling) {
            widgets.onHidden()
        } else {
            widgets.onVisible(System.currentTimeMillis())
        }
    }

    /** The launcher's font set, for views that set their typeface themselves. */
    fun fontFamily() = widgets.getLauncher().textRenderer.fontSet

    /** [typeface] in the launcher's font, keeping its boldness. */
    fun applyCustomFont(typeface: Typeface?): Typeface = widgets.getLauncher().textRenderer.resolveTypeface(typeface)

    // Home shortcut requests, done by the root's ShortcutManager.
    fun showShortcutErrorMessage(info: ShortcutInfo3) = widgets.getLauncher().shortcuts.showShortcutErrorMessage(info)

    fun onPinResult(intent: Intent) = widgets.getLauncher().shortcuts.onPinResult(intent)

    fun requestPinShortcut(packageName: String, shortcutId: String, bounds: Rect?, options: Bundle?, user: UserHandle?): Boolean =
        widgets.getLauncher().shortcuts.requestPinShortcut(packageName, shortcutId, bounds, options, user)

    fun deleteShortcut(info: ShortcutInfo3) = widgets.getLauncher().shortcuts.deleteShortcut(info)

    /** The search of the screen in front, shown by home's search bar; null while there is none. */
    val searchState = MutableLiveData<SearchState>()

    /**
     * Home's search bar on (the search of the screen in front shows) or off (the bar hides).
     */
    fun setActive(active: Boolean) {
        searchState.value = if (active) widgets.getLauncher().homeScreen.pageState.recyclerView else null
    }

    /** Home's search bar is cleared: no search shows. */
    fun reset() {
        searchState.value = null
    }

    /** Whether home's list shows the media player row (HomeScreen sets it). */
    val mediaPlayerShown = MutableLiveData<Boolean>(false)

    /** True while a screen loads its rows in the background (e.g. an icon pack's icons). */
    val busy = MutableLiveData(false)

    /** A screen starts (true) or ends (false) a background load of its rows. */
    fun setBusy(busy: Boolean) {
        this.busy.postValue(busy)
    }

    /** Home's FAB, while a home activity is bound. */
    private var fab: FloatingActionButton? = null

    /** Home's FAB shows the FAB of the screen in front; see [update]. */
    fun bind(activity: HomeActivity, fab: FloatingActionButton) {
        this.fab = fab
        buttonState.observe(activity, ButtonObserver(this, fab, activity))
        update(widgets.getLauncher().homeScreen.pageState)
    }

    /** The screen in front, whose FAB home's floating button shows (through [ButtonObserver]). */
    private val buttonState = MutableLiveData<ButtonState?>()

    /**
     * [screen]'s FAB changed: if it is the screen in front, the FAB shows its icon, or hides when
     * the screen has none.
     */
    fun update(screen: AppEntry) {
        fab ?: return
        if (widgets.getLauncher().homeScreen.isCurrentScreen(screen)) buttonState.value = screen
    }

    /** [ButtonObserver]'s step: the FAB takes the screen's icon ([updateImage]), and hides while there is none. */
    fun bindButton(fab: FloatingActionButton, owner: AppCompatActivity, updateImage: () -> Unit) {
        updateImage()
        if (fab.drawable == null) fab.hide() else fab.show()
    }

    fun applyPalette(fab: FloatingActionButton, palette: WallpaperPalette) = applyTo(fab, palette)

    /** The wallpaper theme, whose palette [ButtonObserver] puts on the FAB. */
    val viewModel: WallpaperTheme
        get() = WallpaperTheme(widgets.getLauncher().themeProvider.wallpaperLiveData)

    class WallpaperTheme(val wallpaper: LiveData<WallpaperPalette>)

    /** The FAB takes the wallpaper theme: its fill in the primary colour, its icon in the text colour. */
    fun applyTo(fab: FloatingActionButton, palette: WallpaperPalette) {
        fab.backgroundTintList = ColorStateList.valueOf(palette.primaryColor)
        fab.imageTintList = ColorStateList.valueOf(palette.titleTextColor)
    }
}
