/*
 * Chooses the launcher's night mode, wallpaper text colour and style resources from stored
 * preferences and the wallpaper palette, and wraps wallpaper picker, size, tap and offset calls.
 * Construction registers the manager as a launcher callback, applies the stored background mode
 * and resolves the dark-text flag. saveWallpaperTheme runs a wallpaper check whose result updates
 * the stored flags, reapplies the night mode or text colour, asks for home recreation when the
 * text colour changes, and publishes the palette through live data. The two inner sheet classes
 * let the user pick a background or text mode and save the choice the same way.
 */
package app.purchase

import android.app.Activity
import dralalio.launcher.dialog.DialogManager
import android.app.Application
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.os.IBinder
import android.view.View
import android.view.WindowManager
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData
import common.withNewTaskFlags
import dralalio.launcher.R
import dralalio.launcher.core.Callback
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.dialog.ChoiceSheet
import dralalio.launcher.dialog.SheetItems
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewUtil
import dralalio.launcher.util.ViewUtils
import dralalio.launcher.util.isPackageAvailable
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import theming.CheckWallpaperChangedTask

open class ThemingManager(val launcher: LauncherContext) : Callback {

    private val context = launcher.context
    private val preferences = launcher.settingsPreferences

    private var darkText = false
    var wallpaper = WallpaperPalette.loadPalette(context, preferences)
        /**
         * A new palette is forwarded to the live data only when the live data still holds the old
         * field; if updateWallpaper has already published some other palette, assignment changes
         * only the field.
         */
        private set(value) {
            val shouldUpdate = wallpaperLiveData.value == field
            field = value
            if (shouldUpdate) {
                updateWallpaper(value)
            }
        }
    /**
     * Read once at construction; later changes go through setUseBlackAsDarkTheme, which also
     * stores the flag.
     */
    private var useBlackAsDarkTheme = preferences.getBoolean("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", false)

    val wallpaperLiveData = MutableLiveData(wallpaper)

    /** The wallpaper palette as the home rows observe it. */
    val palette: MutableLiveData<WallpaperPalette>
        get() = wallpaperLiveData
    val wallpaperManager: WallpaperManager = WallpaperManager.getInstance(context)

    companion object {

        // Item id of the black dark theme switch in the background mode sheet
        const val CHOICE_BLACK = -1

        // API 27 or newer gets LegacyThemingManager; older platforms get this base class.
        fun create(launcher: LauncherContext) = when {
            SdkVersionFlags.isAtLeastApi27 -> LegacyThemingManager(launcher)
            else -> ThemingManager(launcher)
        }

        fun isNightMode(context: Context): Boolean {
            // Passing an Application context throws IllegalArgumentException; the night bits are
            // masked out of uiMode and compared with the YES value.
            require(context !is Application)
            val flags = context.resources.configuration.uiMode
            return flags and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        }
    }

    /**
     * Runs after the initializers above, so preferences are ready. darkText stays false until
     * updateDarkText runs here, and homeTheme depends on it.
     */
    init {
        launcher.addCallback(this)
        applyNightMode()
        updateDarkText()
    }

    private fun isWallpaperDarkBackground(): Boolean {
        return preferences.getBoolean("dralalio.launcher.key.WALLPAPER_DARK_BACKGROUND", false)
    }

    private fun isWallpaperDarkText(): Boolean {
        return preferences.getBoolean("dralalio.launcher.key.WALLPAPER_DARK_TEXT", false)
    }

    private fun getDarkTextMode(): Int {
        return preferences.getInt("dralalio.launcher.key.DARK_TEXT_MODE", 0)
    }

    private fun getDarkBackgroundMode(): Int {
        return preferences.getInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", 0)
    }

    // Background modes: 0 automatic, 1 light, 2 dark, 3 hybrid
    private fun applyNightMode() {
        val mode = getDarkBackgroundMode()
        // For mode 0, night is forced only below API 29 with a dark wallpaper; API 29 and up
        // always follow the system. For example, mode 0 on API 28 with a dark wallpaper gives YES,
        // and on API 30 it gives FOLLOW_SYSTEM. Mode 3 forces night on any level when the
        // wallpaper is dark. Any unknown stored value throws SwitchCaseException.
        val nightMode = when (mode) {
            0 -> if (SdkVersionFlags.isAtLeastApi29 || !isWallpaperDarkBackground()) {
                if (SdkVersionFlags.isAtLeastApi28) {
                    AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                } else {
                    AppCompatDelegate.MODE_NIGHT_NO
                }
            } else {
                AppCompatDelegate.MODE_NIGHT_YES
            }

            3 -> if (!isWallpaperDarkBackground()) {
                if (SdkVersionFlags.isAtLeastApi28) {
                    AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                } else {
                    AppCompatDelegate.MODE_NIGHT_NO
                }
            } else {
                AppCompatDelegate.MODE_NIGHT_YES
            }

            1 -> AppCompatDelegate.MODE_NIGHT_NO
            2 -> AppCompatDelegate.MODE_NIGHT_YES
            else -> throw SwitchCaseException(mode)
        }
        // AppCompatDelegate applies this default to the whole process, not just one activity.
        AppCompatDelegate.setDefaultNightMode(nightMode)
    }

    // Text modes: 0 automatic, 1 light, 2 dark
    private fun updateDarkText(textMode: Int = getDarkTextMode()) {
        // Mode 0 follows the stored wallpaper flag. The default argument reads the stored mode,
        // while the text sheet passes the new mode before saving it. Any value outside 0 to 2
        // throws.
        darkText = when (textMode) {
            0 -> isWallpaperDarkText()
            1 -> false
            2 -> true
            else -> throw SwitchCaseException(textMode)
        }
    }

    fun isDarkText(): Boolean = darkText

    private fun canSetWallpaper(): Boolean {
        // Below API 24 there is no platform check, so setting a wallpaper is always treated as
        // allowed.
        return if (SdkVersionFlags.isAtLeastApi24) {
            wallpaperManager.isSetWallpaperAllowed
        } else {
            true
        }
    }

    fun saveWallpaperTheme(fast: Boolean) {
        // The callback compares the stored flags with the fresh result. It always writes the
        // wallpaper id and colours, and writes each dark flag only when it changed.
        // SharedPreferences.apply updates the in-memory values at once, so applyNightMode and
        // updateDarkText below read the new flags. The palette is assigned last, which lets the
        // setter publish it.
        CheckWallpaperChangedTask(launcher, wallpaperManager, fast) { wallpaper ->
            val darkBackground = isWallpaperDarkBackground()
            val darkText = isWallpaperDarkText()
            val updateBackground = darkBackground != wallpaper.darkTheme
            val updateText = darkText != wallpaper.darkText
            val editor = preferences.edit()
            editor.putInt("dralalio.launcher.key.WALLPAPER_ID", wallpaper.wallpaperId)
            wallpaper.color.applyTo(editor)
            if (updateBackground) {
                editor.putBoolean("dralalio.launcher.key.WALLPAPER_DARK_BACKGROUND", wallpaper.darkTheme)
            }
            if (updateText) {
                editor.putBoolean("dralalio.launcher.key.WALLPAPER_DARK_TEXT", wallpaper.darkText)
            }
            editor.apply()
            if (updateBackground) {
                applyNightMode()
            }
            if (updateText) {
                updateDarkText()
                // Home styles depend on darkText, so only a change in text colour recreates the
                // home activity; a background-only change goes through the night mode instead.
                launcher.eventDispatcher.recreateHomeActivity()
            }
            this.wallpaper = wallpaper.color
        }
    }

    val detailsTheme @StyleRes get() = if (useBlackAsDarkTheme) {
        R.style.DetailsTheme_Black
    } else {
        R.style.DetailsTheme
    }

    /** The theme of the sheets shown over home (the pin-item confirmation): the details theme. */
    val theme @StyleRes get() = detailsTheme

    /**
     * Picks one of four styles from the two flags; for example, black theme on with dark text
     * gives the DarkText_Black variant.
     */
    val homeTheme @StyleRes get() = if (useBlackAsDarkTheme) {
        if (darkText) {
            R.style.BaseHomeTheme_Extras_Colors_DarkText_Black
        } else {
            R.style.BaseHomeTheme_Extras_Colors_Black
        }
    } else {
        if (darkText) {
            R.style.BaseHomeTheme_Extras_Colors_DarkText
        } else {
            R.style.BaseHomeTheme_Extras_Colors
        }
    }

    val settingsTheme @StyleRes get() = if (useBlackAsDarkTheme) {
        R.style.SettingsTheme_Black
    } else {
        R.style.SettingsTheme
    }

    fun showTextColorDialog() {
        val textColor = getDarkTextMode()
        val dialog = TextModeDialog(textColor)
        // The sheet starts from the stored mode and is handed to the root's dialog manager, which
        // shows it.
        val actual = ChoiceSheet<Int>(launcher) { dialog.configureDialog(this) }
        launcher.dialogs.setDialog(actual)
    }

    fun getTextColorSummary(): CharSequence {
        val textColor = getDarkTextMode()
        val selectionLabel = getTextColorLabel(textColor)
        // An explicit mode returns its label alone. Automatic also appends the resolved colour;
        // with a dark wallpaper text flag that gives the automatic label, a dot, and the dark
        // label.
        if (textColor != 0) {
            return selectionLabel
        }
        val textLabel = context.getString(if (darkText) {
            R.string.text_color_dark
        } else {
            R.string.text_color_light
        })
        return context.getString(R.string.concatenation_dot, selectionLabel, textLabel)
    }

    fun showBackgroundColorDialog(activity: WeakReference<out Activity>) {
        val backgroundColor = getDarkBackgroundMode()
        // The activity is held weakly and is recreated after a black-theme change only while it
        // still exists and is neither finishing nor destroyed.
        val backgroundDialog = BackgroundModeDialog(backgroundColor, activity)
        val actual = ChoiceSheet<Int>(launcher) { backgroundDialog.configureDialog(this) }
        launcher.dialogs.setDialog(actual)
    }

    fun getBackgroundColorSummary(): CharSequence {
        val backgroundColor = getBackgroundColorLabel(getDarkBackgroundMode())
        // When black-as-dark is on, its preference title is appended to the mode label.
        return if (useBlackAsDarkTheme) {
            val preference = context.getText(R.string.pref_use_black_as_dark_theme)
            context.getString(R.string.concatenation_dot, backgroundColor, preference)
        } else {
            backgroundColor
        }
    }

    private fun setUseBlackAsDarkTheme(value: Boolean) {
        // Updates only the field and the stored flag; recreating the home and the activity is left
        // to the caller.
        useBlackAsDarkTheme = value
        val editor = preferences.edit()
        editor.putBoolean("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", value)
        editor.apply()
    }

    private fun getBackgroundColorLabel(backgroundColor: Int): CharSequence {
        @StringRes val labelId = when (backgroundColor) {
            // The label for mode 0 tracks how applyNightMode resolves it on each level: system on
            // API 29 and up, hybrid on API 28, automatic below.
            0 -> when {
                SdkVersionFlags.isAtLeastApi29 -> R.string.background_color_system
                SdkVersionFlags.isAtLeastApi28 -> R.string.background_color_hybrid
                else -> R.string.background_color_automatic
            }
            3 -> R.string.background_color_hybrid
            1 -> R.string.background_color_light
            2 -> R.string.background_color_dark
            else -> throw SwitchCaseException(backgroundColor)
        }
        return context.getText(labelId)
    }

    private fun getTextColorLabel(textColor: Int): CharSequence {
        @StringRes val labelId = when (textColor) {
            0 -> R.string.text_color_automatic
            1 -> R.string.text_color_light
            2 -> R.string.text_color_dark
            else -> throw SwitchCaseException(textColor)
        }
        return context.getText(labelId)
    }

    // Wallpaper

    fun openWallpaperPicker(view: View) {
        if (!canSetWallpaper()) {
            // Refuses with an error message when the platform disallows setting a wallpaper.
            return ErrorLogger.showUnknownError(context)
        }
        val intent = Intent(Intent.ACTION_SET_WALLPAPER)
            .putExtra("com.android.launcher3.WALLPAPER_OFFSET", if (ViewUtil.isRtl) 1 else 0)
            .putExtra("com.android.launcher3.WALLPAPER_FLAVOR", "focus_wallpaper")
        val picker = context.getString(R.string.wallpaper_picker_package)
        // The configured picker package is used only when it is non-empty and installed; otherwise
        // the system resolves the intent.
        if (picker.isNotEmpty() && context.packageManager.isPackageAvailable(picker)) {
            intent.setPackage(picker)
        }
        intent.withNewTaskFlags()
        intent.sourceBounds = view.getScreenBounds()
        // Launch options come from the tapped view and fall back to the context's defaults when
        // the view gives none.
        val options = ViewUtils.optionsBundle(view) ?: ViewUtils.defaultOptions(context)
        try {
            context.startActivity(intent, options)
        } catch (_: ActivityNotFoundException) {
            ErrorLogger.showAppNotAvailable(context)
        } catch (error: Exception) {
            ErrorLogger.reportUnknownError(context, error)
        }
    }

    fun updateWallpaper(wallpaper: WallpaperPalette) {
        // Skipping equal palettes avoids waking observers, since setting a LiveData value notifies
        // them even when the value is the same.
        if (wallpaper != wallpaperLiveData.value) {
            wallpaperLiveData.value = wallpaper
        }
    }

    open fun refreshWallpaper() {
        // Does a full, non-fast save; subclasses can override it.
        saveWallpaperTheme(false)
    }

    // Wallpaper

    fun suggestWallpaperDimensions() {
        // Runs on the Default dispatcher. The real display size in pixels is suggested, and any
        // failure is reported rather than thrown.
        launcher.launch(Dispatchers.Default) {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val point = Point()
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealSize(point)
            val handler = ErrorLogger
            try {
                wallpaperManager.suggestDesiredDimensions(point.x, point.y)
            } catch (error: Exception) {
                handler.reportError(error)
            }
        }
    }

    fun sendWallpaperTap(windowToken: IBinder, touch: Point) {
        // Sends a tap command at the touch point with z 0 and no extras bundle.
        wallpaperManager.sendWallpaperCommand(
            windowToken, WallpaperManager.COMMAND_TAP,
            touch.x, touch.y, 0,null)
    }

    fun centerWallpaperOffsets(windowToken: IBinder) {
        try {
            // Sets x to 0 and y to the middle; any exception is swallowed, so a failed call leaves
            // the offsets as they were.
            wallpaperManager.setWallpaperOffsets(windowToken, 0f, 0.5f)
        } catch (_: Exception) {
        }
    }

    /**
     * Launcher teardown reaches onRelease, which is empty here so subclasses can release their own
     * resources.
     */
    override fun onFinished() {
        onRelease()
    }

    protected open fun onRelease() {
    }

    private inner class BackgroundModeDialog(
        private val currentMode: Int,
        private val activityRef: WeakReference<out Activity>
    ) {

        /**
         * Rows are automatic (0), hybrid (3, only on API 29 and up), dark (2) and light (1), minus
         * the current mode, followed by the black switch. The sheet is multi-select, so the result
         * can hold one mode id and the switch id.
         */
        fun configureDialog(k: ChoiceSheet<Int>.Builder) {
            k.setTitleRes(R.string.pref_background_color_mode)
            k.addNoIndicatorSelection(itemId = 0, title = getBackgroundColorLabel(0))
            if (SdkVersionFlags.isAtLeastApi29) {
                k.addNoIndicatorSelection(
                    itemId = 3,
                    titleRes = R.string.background_color_hybrid
                )
            }
            k.addNoIndicatorSelection(itemId = 2, title = getBackgroundColorLabel(2))
            k.addNoIndicatorSelection(itemId = 1, title = getBackgroundColorLabel(1))
            // Removing the current mode's row means any returned mode id is a real change; the
            // switch is added afterwards, so it is never removed.
            k.leaveOut(itemId = currentMode)
            k.addSwitch(
                itemId = CHOICE_BLACK,
                titleRes = R.string.pref_use_black_as_dark_theme,
                descriptionRes = R.string.pref_use_black_as_dark_theme_summary
            )
            // While the option is on, the black switch starts checked.
            if (useBlackAsDarkTheme) {
                k.checkItem(itemId = CHOICE_BLACK)
            }
            k.onSelectionComplete(multiSelect = true) { choices ->
                val blackAsDarkTheme = CHOICE_BLACK in choices
                if (blackAsDarkTheme != useBlackAsDarkTheme) {
                    setUseBlackAsDarkTheme(blackAsDarkTheme)
                    val activity = activityRef.get()
                    if (activity != null && activity.canRecreate()) {
                        launcher.eventDispatcher.recreateHomeActivity()
                        activity.recreate()
                    }
                }
                // When only the black switch came back, the mode stays as it is.
                val result = choices.firstOrNull { it != CHOICE_BLACK } ?: currentMode
                // For example, with current mode 0 and choices {-1, 2}, black turns on, 2 is
                // stored, and the night mode becomes YES.
                if (currentMode != result) {
                    preferences
                        .edit {
                            putInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", result)
                        }
                    applyNightMode()
                }
            }
        }
    }

    private inner class TextModeDialog(
        private val currentMode: Int
    ) {

        /**
         * The sheet is single-select; any result without exactly one choice throws
         * IllegalArgumentException.
         */
        fun configureDialog(k: ChoiceSheet<Int>.Builder) {
            k.setTitleRes(R.string.pref_on_wallpaper_color_mode)
            for (mode in listOf(0, 1, 2)) {
                k.addNoIndicatorSelection(itemId = mode, title = getTextColorLabel(mode))
            }
            k.leaveOut(itemId = currentMode)
            k.onSelectionComplete { choices ->
                require(choices.size == 1)
                val oldIsDarkText = isDarkText()
                val newMode = choices.first()
                if (currentMode != newMode) {
                    // darkText is updated before the mode is saved, so the comparison below sees
                    // the new resolved colour.
                    updateDarkText(newMode)
                    preferences
                        .edit {
                            putInt("dralalio.launcher.key.DARK_TEXT_MODE", newMode)
                        }
                    // Home is recreated only when the resolved colour flips; going from automatic
                    // with a dark wallpaper flag to dark keeps darkText true and skips recreation.
                    if (oldIsDarkText != isDarkText()) {
                        launcher.eventDispatcher.recreateHomeActivity()
                    }
                }
            }
        }
    }
}

/** The dialog manager of the root that built this manager. */
private val LauncherContext.dialogs: DialogManager
    get() = rootScreen.dialogManager

/** An activity that is neither finishing nor destroyed can be recreated. */
private fun Activity.canRecreate(): Boolean = !isFinishing && !isDestroyed

/** Leaves the row of [itemId] out of the sheet. */
private fun <T : Any> ChoiceSheet<T>.Builder.leaveOut(itemId: T) {
    // Only checkable items with a matching id are removed; other row types stay in the sheet.
    items.removeAll { it is SheetItems.CheckableItem<*> && it.itemId == itemId }
}
