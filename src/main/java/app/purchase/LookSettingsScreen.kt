package app.purchase

import android.content.SharedPreferences
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.icon.showIconPackPicker
import dralalio.launcher.settings.SettingsViewModelOwner
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SingleLiveEvent
import dralalio.launcher.util.UrlOpener
import de.Maxr1998.modernpreferences.preferences.AfM4Tk3uNqTcaGA
import de.Maxr1998.modernpreferences.preferences.gcjCJ7xhH70RZt5ezP1w
import de.Maxr1998.modernpreferences.preferences.uM7zr7Clhhj0vgZ2fbD52EeISW14
import kotlinx.coroutines.launch

class LookSettingsScreen(ln: LauncherRoot) : KeyedPreferenceScreen(ln, "KEY_SCREEN_LOOK") {

    /**
     * Observers receive a preference key that needs a reaction. It is not always the key that
     * changed: all three font keys are published as FONT_TYPE.
     */
    val changedKeys = SingleLiveEvent<String>()
    /**
     * Nullable because the icon shape row is built only on API 26 and above. On older versions an
     * ICON_SHAPE change still publishes its key but updates no summary.
     */
    private var iconShapePref: ClickablePreference? = null

    /**
     * These are assigned in buildItem. Calling the update helpers or onSharedPreferenceChanged
     * before buildItem throws UninitializedPropertyAccessException.
     */
    private lateinit var iconPackPref: ClickablePreference
    private lateinit var textColorPref: ClickablePreference
    private lateinit var backgroundColorPref: ClickablePreference
    private lateinit var fontPref: ClickablePreference

    override val title: String
        get() = "pref_screen_look"

    override fun buildItem(builder: PreferenceScreen.Builder): PreferenceScreen {
        val screenBuilder = PreferenceScreen.Builder(builder, key)
        screenBuilder.titleRes = R.string.pref_category_look
        screenBuilder.summaryRes = if (isValueCentric) R.string.pref_category_look_summary_v2 else R.string.pref_category_look_summary
        screenBuilder.iconRes = R.drawable.ic_brush_24dp

        screenBuilder.enableDisable = false

        val iconPack = ClickablePreference("KEY_ICON_PACK")
        iconPack.titleRes = R.string.pref_icon_pack
        iconPack.iconRes = R.drawable.ic_package_24dp
        iconPack.onClick = object : ClickablePreference.OnClickListener {
            override fun onClick(preference: ClickablePreference, holder: PreferenceAdapter.ViewHolder): Boolean {
                host.icons.showIconPackPicker()
                return false
            }
        }
        screenBuilder.addPreferenceItem(iconPack)
        iconPackPref = iconPack

        // The icon shape row exists only on API 26 and above, so iconShapePref stays null on older
        // versions.
        if (SdkVersionFlags.isAtLeastApi26) {
            val iconShape = ClickablePreference("KEY_ICON_SHAPE")
            iconShape.titleRes = R.string.icon_shape
            iconShape.summaryRes = host.iconSettings.iconShapeSummaryRes
            iconShape.iconRes = R.drawable.ic_squircle_24dp
            iconShape.onClick = object : ClickablePreference.OnClickListener {
                override fun onClick(preference: ClickablePreference, holder: PreferenceAdapter.ViewHolder): Boolean {
                    host.iconSettings.openPicker(host)
                    return false
                }
            }
            screenBuilder.addPreferenceItem(iconShape)
            iconShapePref = iconShape
        }

        val iconSize = AfM4Tk3uNqTcaGA("dralalio.launcher.key.ICON_SIZE_TYPE")
        iconSize.titleRes = R.string.pref_icon_size
        iconSize.iconRes = R.drawable.ic_scale_24dp
        iconSize.dzIGOaMxU4mVCwMwtcvF(-1)
        iconSize.QaBnrZdJr0SH8(6)
        iconSize.lzHVlgOADhoW0m(host.iconSettings.iconSize)
        iconSize.IJ3rJTahWH2OTB { value -> value.toString() }
        iconSize.MEdZhQYlcUURg1GZ3du2MF(object : AfM4Tk3uNqTcaGA.GGMXRmbppJbqdK6 {
            override fun p0rFWOjWEkL(preference: AfM4Tk3uNqTcaGA, holder: PreferenceAdapter.ViewHolder, value: Int): Boolean {
                // The order matters here: store the size, redraw the app list with it, then tell
                // observers. Anything reacting to changedKeys then reads the size that was just
                // stored.
                host.iconSettings.iconSize = value
                host.screens.appList.invalidate()
                changedKeys.value = "dralalio.launcher.key.ICON_SIZE_TYPE"
                host.analytics.logEvent("pref_icon_size")
                return true
            }
        })
        screenBuilder.addPreferenceItem(iconSize)

        val font = ClickablePreference("KEY_CHANGE_FONT")
        font.titleRes = R.string.pref_font
        font.iconRes = R.drawable.ic_font_24dp
        font.summary = host.theme.fontName
        font.onClick = object : ClickablePreference.OnClickListener {
            override fun onClick(preference: ClickablePreference, holder: PreferenceAdapter.ViewHolder): Boolean {
                host.theme.openFontPicker(host)
                return false
            }
        }
        screenBuilder.addPreferenceItem(font)
        fontPref = font

        val wallpaper = ClickablePreference("KEY_CHANGE_WALLPAPER")
        wallpaper.titleRes = R.string.pref_wallpapers
        wallpaper.iconRes = R.drawable.ic_wallpaper_24dp
        wallpaper.onClick = object : ClickablePreference.OnClickListener {
            override fun onClick(preference: ClickablePreference, holder: PreferenceAdapter.ViewHolder): Boolean {
                val view = holder.itemView
                host.analytics.logEvent("menu_open_wallpaper")
                host.themeProvider.openWallpaper(view)
                return false
            }
        }
        screenBuilder.addPreferenceItem(wallpaper)

        val wallpaperFolder = ClickablePreference("KEY_WALLPAPER_FOLDER")
        wallpaperFolder.titleRes = R.string.pref_wallpaper_collection
        wallpaperFolder.onClick = object : ClickablePreference.OnClickListener {
            override fun onClick(preference: ClickablePreference, holder: PreferenceAdapter.ViewHolder): Boolean {
                val view = holder.itemView
                UrlOpener.openUrlFromResource(
                    context, R.string.wallpaper_collection_link, view
                )
                host.analytics.logEvent("pref_wp_folder")
                return false
            }
        }
        screenBuilder.addPreferenceItem(wallpaperFolder)

        val hideStatusBar = gcjCJ7xhH70RZt5ezP1w("dralalio.launcher.key.HIDE_STATUS_BAR")
        hideStatusBar.titleRes = R.string.pref_hide_status_bar
        // attachTo is given the same string resource that is used as the title.
        attachTo(hideStatusBar, R.string.pref_hide_status_bar)
        screenBuilder.addPreferenceItem(hideStatusBar)

        val hideScrollbar = gcjCJ7xhH70RZt5ezP1w("dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME")
        hideScrollbar.titleRes = R.string.pref_hide_scrollbar
        hideScrollbar.summaryRes = R.string.pref_hide_scrollbar_description
        hideScrollbar.EXTi5zaHt1Cm55696Kf(object : uM7zr7Clhhj0vgZ2fbD52EeISW14.GGMXRmbppJbqdK6 {
            override fun p0rFWOjWEkL(preference: uM7zr7Clhhj0vgZ2fbD52EeISW14, holder: PreferenceAdapter.ViewHolder, checked: Boolean): Boolean {
                host.scrollbar.setHideInHome(checked)
                return true
            }
        })
        screenBuilder.addPreferenceItem(hideScrollbar)

        val hideDesktopLabels = gcjCJ7xhH70RZt5ezP1w("dralalio.launcher.key.HIDE_DESKTOP_LABELS")
        if (isValueCentric) {
            hideDesktopLabels.titleRes = R.string.pref_hide_favorites_labels_v2
            hideDesktopLabels.summaryRes = R.string.pref_hide_favorites_labels_summary_v2
        } else {
            hideDesktopLabels.titleRes = R.string.pref_hide_favorites_labels
            hideDesktopLabels.summaryRes = R.string.pref_hide_favorites_labels_summary
        }
        hideDesktopLabels.onClick = object : ClickablePreference.OnClickListener {
            override fun onClick(preference: ClickablePreference, holder: PreferenceAdapter.ViewHolder): Boolean {
                host.homeScreen.settings.setHideLabels(true)
                changedKeys.value = "dralalio.launcher.key.HIDE_DESKTOP_LABELS"
                return false
            }
        }
        screenBuilder.addPreferenceItem(hideDesktopLabels)

        val backgroundColor = ClickablePreference("KEY_BACKGROUND_COLOR_MODE")
        backgroundColor.titleRes = R.string.pref_background_color_mode
        backgroundColor.onClick = object : ClickablePreference.OnClickListener {
            override fun onClick(preference: ClickablePreference, holder: PreferenceAdapter.ViewHolder): Boolean {
                host.screens.setActivityListener { reference ->
                    host.themeProvider.activity = reference
                }
                return false
            }
        }
        screenBuilder.addPreferenceItem(backgroundColor)
        backgroundColorPref = backgroundColor

        val textColor = ClickablePreference("KEY_TEXT_COLOR_MODE")
        textColor.titleRes = R.string.pref_on_wallpaper_color_mode
        textColor.onClick = object : ClickablePreference.OnClickListener {
            override fun onClick(preference: ClickablePreference, holder: PreferenceAdapter.ViewHolder): Boolean {
                host.themeProvider.openTextColorPicker()
                return false
            }
        }
        screenBuilder.addPreferenceItem(textColor)
        textColorPref = textColor

        // The summaries are filled here, after every row is assigned and before build, so the
        // first render shows the current icon pack and colour modes. These calls need the lateinit
        // fields above to be set first.
        updateIconPackPref()
        updateBackgroundColorPref()
        updateTextColorPref()
        val screen = screenBuilder.build()
        builder.addPreferenceItem(screen)
        return screen
    }

    private fun updateTextColorPref() {
        textColorPref.summary = host.themeProvider.textColorModeName
        textColorPref.refresh()
    }

    private fun updateBackgroundColorPref() {
        backgroundColorPref.summary = host.themeProvider.backgroundColorModeName
        backgroundColorPref.refresh()
    }

    private fun updateIconPackPref() {
        iconPackPref.summary = host.icons.iconPackLabel
        iconPackPref.refresh()
    }

    /**
     * The base handler runs first, then this screen's own rows and observers are updated for the
     * keys it shows.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        super.onSharedPreferenceChanged(preferences, key)

        when (key) {
            "dralalio.launcher.key.CUSTOM_FONT_FILE_NAME",
            "dralalio.launcher.key.CUSTOM_FONT_USE_HYBRID_MODE",
            "dralalio.launcher.key.FONT_TYPE" -> {
                // Any of the three font keys can change the displayed font name. All of them are
                // reported as the single FONT_TYPE key, so observers watch one key.
                fontPref.summary = host.theme.fontName
                changedKeys.value = "dralalio.launcher.key.FONT_TYPE"
            }
            "dralalio.launcher.key.DARK_BACKGROUND_MODE",
            "dralalio.launcher.key.USE_BLACK_AS_DARK_THEME",
                -> {
                // Either key can change the background mode name, so both refresh the summary.
                // Neither one publishes to changedKeys.
                updateBackgroundColorPref()
            }

            "dralalio.launcher.key.DARK_TEXT_MODE" -> {
                updateTextColorPref()
                changedKeys.value = "dralalio.launcher.key.DARK_TEXT_MODE"
            }

            "dralalio.launcher.key.ICON_PACK_LABEL" -> {
                // The label only affects this row's summary. The package change is the one
                // published to observers.
                updateIconPackPref()
            }

            "dralalio.launcher.key.ICON_PACK_PACKAGE" -> {
                changedKeys.value = "dralalio.launcher.key.ICON_PACK_PACKAGE"
            }
            "dralalio.launcher.key.ICON_SHAPE" -> {
                // Does nothing when iconShapePref is null, which happens below API 26.
                iconShapePref?.let {
                    it.summaryRes = host.iconSettings.iconShapeSummaryRes
                    it.refresh()
                }
                // The change is published from a coroutine started on the host's scope
                host.launch {
                    changedKeys.value = "dralalio.launcher.key.ICON_SHAPE"
                }
            }
        }
    }

    /**
     * Each call builds a new LookSettingsFragment for the given view model and entry.
     */
    override fun getSetting(viewModel: SettingsViewModelOwner, data: SettingsScreen.ChildEntry): SettingsScreen {
        return LookSettingsFragment(viewModel, data)
    }

}
