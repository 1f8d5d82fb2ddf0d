/*
 * Builds the "look" settings page of the launcher and keeps its summaries in step with stored
 * settings. buildItem creates each preference, wires its click, seek or switch listener to the
 * host's icon, font, theme, scrollbar and home-screen helpers, then adds the finished page to the
 * parent builder. It keeps references to the preferences whose summaries change later;
 * onSharedPreferenceChanged uses them to refresh those summaries and to publish changed keys
 * through changedKeys. buildItem must run before any preference change arrives, because the
 * handler reads fields that only buildItem sets. The private extensions at the end give short
 * names to accessors on LauncherRoot, CustomFontManager, IconPackPicker and IconPackPrefs.
 */
package app.purchase

import dralalio.launcher.icon.IconPackPicker
import dralalio.launcher.text.CustomFontManager
import android.content.SharedPreferences
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.settings.SettingsViewModelOwner
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SingleLiveEvent
import dralalio.launcher.util.UrlOpener
import kotlinx.coroutines.launch
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import de.Maxr1998.modernpreferences.preferences.SwitchPreference
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference
import de.Maxr1998.modernpreferences.preferences.SeekBarPreference
import dralalio.launcher.icon.IconPackPrefs
import java.lang.ref.WeakReference

/**
 * A keyed settings page built from the root object; its key and host come from
 * KeyedPreferenceScreen.
 */
class LookSettingsScreen(ln: LauncherRoot) : KeyedPreferenceScreen(ln, "KEY_SCREEN_LOOK") {

    /**
     * Carries the key string of a look-related change, set by listeners here and by
     * onSharedPreferenceChanged. Several stored keys are folded into one published key.
     */
    val changedKeys = SingleLiveEvent<String>()
    /**
     * Nullable because the icon-shape entry is created only on API 26 and above; on older devices
     * it stays null.
     */
    private var iconShapePref: Preference? = null

    /**
     * Set during buildItem. The update functions and onSharedPreferenceChanged read these fields,
     * so using them before buildItem throws UninitializedPropertyAccessException.
     */
    private lateinit var iconPackPref: Preference
    private lateinit var textColorPref: Preference
    private lateinit var backgroundColorPref: Preference
    private lateinit var fontPref: Preference

    override val title: String
        get() = "pref_screen_look"

    /**
     * Adds each preference to a nested screen builder in display order, then fills the dynamic
     * summaries. Those summaries are filled only after every lateinit field has been assigned.
     */
    override fun buildItem(builder: PreferenceScreen.Builder): PreferenceScreen {
        // The nested page uses this screen's key, so it matches the key passed to the superclass.
        val screenBuilder = PreferenceScreen.Builder(builder, key)
        screenBuilder.titleRes = R.string.pref_category_look
        // isValueCentric picks between two summary strings; the same flag later picks the
        // desktop-labels title and summary.
        screenBuilder.summaryRes = if (isValueCentric) R.string.pref_category_look_summary_v2 else R.string.pref_category_look_summary
        screenBuilder.iconRes = R.drawable.ic_brush_24dp

        screenBuilder.enableDisable = false

        val iconPack = Preference("KEY_ICON_PACK")
        iconPack.titleRes = R.string.pref_icon_pack
        iconPack.iconRes = R.drawable.ic_package_24dp
        iconPack.clickListener = object : Preference.OnClickListener {
            override fun onClick(preference: Preference, holder: PreferencesAdapter.ViewHolder): Boolean {
                host.icons.showIconPackPicker()
                return false
            }
        }
        screenBuilder.addPreferenceItem(iconPack)
        iconPackPref = iconPack

        // The icon-shape entry exists only on API 26 and above, so its handling elsewhere goes
        // through a nullable reference.
        if (SdkVersionFlags.isAtLeastApi26) {
            val iconShape = Preference("KEY_ICON_SHAPE")
            iconShape.titleRes = R.string.icon_shape
            iconShape.summaryRes = host.iconSettings.iconShapeSummaryRes
            iconShape.iconRes = R.drawable.ic_squircle_24dp
            iconShape.clickListener = object : Preference.OnClickListener {
                override fun onClick(preference: Preference, holder: PreferencesAdapter.ViewHolder): Boolean {
                    host.iconSettings.openPicker(host)
                    return false
                }
            }
            screenBuilder.addPreferenceItem(iconShape)
            iconShapePref = iconShape
        }

        // The value is stored under the same key that is published through changedKeys when the
        // user seeks.
        val iconSize = SeekBarPreference("dralalio.launcher.key.ICON_SIZE_TYPE")
        iconSize.titleRes = R.string.pref_icon_size
        iconSize.iconRes = R.drawable.ic_scale_24dp
        // With min -1 and max 6 the bar offers eight positions. The formatter shows the raw
        // number, so -1 is displayed as "-1".
        iconSize.min = -1
        iconSize.max = 6
        // The starting value is read through the iconSize extension, whose getter returns the
        // default size type rather than the last value set.
        iconSize.default = host.iconSettings.iconSize
        iconSize.formatter = { value -> value.toString() }
        // On each seek the new size is written, the drawer is refreshed to apply it, the key is
        // published and an event is logged. Returning true lets the library accept the value.
        iconSize.seekListener = (object : SeekBarPreference.OnSeekListener {
            override fun onSeek(preference: SeekBarPreference, holder: PreferencesAdapter.ViewHolder?, value: Int): Boolean {
                host.iconSettings.iconSize = value
                host.drawer.refresh()
                changedKeys.value = "dralalio.launcher.key.ICON_SIZE_TYPE"
                host.eventLogger.logEvent("pref_icon_size")
                return true
            }
        })
        screenBuilder.addPreferenceItem(iconSize)

        val font = Preference("KEY_CHANGE_FONT")
        font.titleRes = R.string.pref_font
        font.iconRes = R.drawable.ic_font_24dp
        font.summary = host.theme.fontName
        font.clickListener = object : Preference.OnClickListener {
            override fun onClick(preference: Preference, holder: PreferencesAdapter.ViewHolder): Boolean {
                host.theme.openFontPicker(host)
                return false
            }
        }
        screenBuilder.addPreferenceItem(font)
        fontPref = font

        val wallpaper = Preference("KEY_CHANGE_WALLPAPER")
        wallpaper.titleRes = R.string.pref_wallpapers
        wallpaper.iconRes = R.drawable.ic_wallpaper_24dp
        wallpaper.clickListener = object : Preference.OnClickListener {
            override fun onClick(preference: Preference, holder: PreferencesAdapter.ViewHolder): Boolean {
                val view = holder.itemView
                host.eventLogger.logEvent("menu_open_wallpaper")
                host.themeProvider.openWallpaperPicker(view)
                return false
            }
        }
        screenBuilder.addPreferenceItem(wallpaper)

        val wallpaperFolder = Preference("KEY_WALLPAPER_FOLDER")
        wallpaperFolder.titleRes = R.string.pref_wallpaper_collection
        wallpaperFolder.clickListener = object : Preference.OnClickListener {
            override fun onClick(preference: Preference, holder: PreferencesAdapter.ViewHolder): Boolean {
                val view = holder.itemView
                UrlOpener.openUrlFromResource(
                    context, R.string.wallpaper_collection_link, view
                )
                host.eventLogger.logEvent("pref_wp_folder")
                return false
            }
        }
        screenBuilder.addPreferenceItem(wallpaperFolder)

        val hideStatusBar = SwitchPreference("dralalio.launcher.key.HIDE_STATUS_BAR")
        hideStatusBar.titleRes = R.string.pref_hide_status_bar
        // attachTo is given the same string resource used for the title.
        attachTo(hideStatusBar, R.string.pref_hide_status_bar)
        screenBuilder.addPreferenceItem(hideStatusBar)

        val hideScrollbar = SwitchPreference("dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME")
        hideScrollbar.titleRes = R.string.pref_hide_scrollbar
        hideScrollbar.summaryRes = R.string.pref_hide_scrollbar_description
        // The checked state is passed straight to the scrollbar helper, so turning the switch on
        // hides the home scrollbar and turning it off shows it.
        hideScrollbar.checkedChangeListener = (object : TwoStatePreference.OnCheckedChangeListener {
            override fun onCheckedChanged(preference: TwoStatePreference, holder: PreferencesAdapter.ViewHolder?, checked: Boolean): Boolean {
                host.scrollbar.setHideInHome(checked)
                return true
            }
        })
        screenBuilder.addPreferenceItem(hideScrollbar)

        val hideDesktopLabels = SwitchPreference("dralalio.launcher.key.HIDE_DESKTOP_LABELS")
        if (isValueCentric) {
            hideDesktopLabels.titleRes = R.string.pref_hide_favorites_labels_v2
            hideDesktopLabels.summaryRes = R.string.pref_hide_favorites_labels_summary_v2
        } else {
            hideDesktopLabels.titleRes = R.string.pref_hide_favorites_labels
            hideDesktopLabels.summaryRes = R.string.pref_hide_favorites_labels_summary
        }
        // The click handler calls setHideDesktopLabels with a fixed true, not the switch's state,
        // then publishes the desktop-labels key.
        hideDesktopLabels.clickListener = object : Preference.OnClickListener {
            override fun onClick(preference: Preference, holder: PreferencesAdapter.ViewHolder): Boolean {
                host.homeScreen.swipeController.setHideDesktopLabels(true)
                changedKeys.value = "dralalio.launcher.key.HIDE_DESKTOP_LABELS"
                return false
            }
        }
        screenBuilder.addPreferenceItem(hideDesktopLabels)

        val backgroundColor = Preference("KEY_BACKGROUND_COLOR_MODE")
        backgroundColor.titleRes = R.string.pref_background_color_mode
        backgroundColor.clickListener = object : Preference.OnClickListener {
            override fun onClick(preference: Preference, holder: PreferencesAdapter.ViewHolder): Boolean {
                // If no activity is current, no dialog is shown. Otherwise the dialog receives
                // only a weak reference, which does not keep the activity from being collected.
                host.currentActivity?.let { WeakReference(it) }?.let { reference ->
                    host.themeProvider.showBackgroundColorDialog(reference)
                }
                return false
            }
        }
        screenBuilder.addPreferenceItem(backgroundColor)
        backgroundColorPref = backgroundColor

        val textColor = Preference("KEY_TEXT_COLOR_MODE")
        textColor.titleRes = R.string.pref_on_wallpaper_color_mode
        textColor.clickListener = object : Preference.OnClickListener {
            override fun onClick(preference: Preference, holder: PreferencesAdapter.ViewHolder): Boolean {
                host.themeProvider.showTextColorDialog()
                return false
            }
        }
        screenBuilder.addPreferenceItem(textColor)
        textColorPref = textColor

        // These calls come after every lateinit field is set; moving them above the assignments
        // would throw.
        updateIconPackPref()
        updateBackgroundColorPref()
        updateTextColorPref()
        // The built page is added to the parent builder and also returned to the caller.
        val screen = screenBuilder.build()
        builder.addPreferenceItem(screen)
        return screen
    }

    /**
     * Reads the current summary from the theme provider, then asks the list to rebind so the new
     * text appears. The same pattern is used in the two functions that follow.
     */
    private fun updateTextColorPref() {
        textColorPref.summary = host.themeProvider.getTextColorSummary()
        textColorPref.requestRebind()
    }

    private fun updateBackgroundColorPref() {
        backgroundColorPref.summary = host.themeProvider.getBackgroundColorSummary()
        backgroundColorPref.requestRebind()
    }

    private fun updateIconPackPref() {
        iconPackPref.summary = host.icons.iconPackLabel
        iconPackPref.requestRebind()
    }

    /**
     * The superclass handles the change first, then the key selects which summary to refresh and
     * which key to publish. Keys that are not listed are ignored here.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        super.onSharedPreferenceChanged(preferences, key)

        // Any of the three font keys refreshes the font summary and publishes FONT_TYPE, so an
        // observer sees one key for every font change. The two background keys only refresh the
        // summary and publish nothing. ICON_PACK_LABEL only refreshes the summary, and
        // ICON_PACK_PACKAGE only publishes its key.
        when (key) {
            "dralalio.launcher.key.CUSTOM_FONT_FILE_NAME",
            "dralalio.launcher.key.CUSTOM_FONT_USE_HYBRID_MODE",
            "dralalio.launcher.key.FONT_TYPE" -> {
                fontPref.summary = host.theme.fontName
                fontPref.requestRebind()
                changedKeys.value = "dralalio.launcher.key.FONT_TYPE"
            }
            "dralalio.launcher.key.DARK_BACKGROUND_MODE",
            "dralalio.launcher.key.USE_BLACK_AS_DARK_THEME",
                -> {
                updateBackgroundColorPref()
            }

            "dralalio.launcher.key.DARK_TEXT_MODE" -> {
                updateTextColorPref()
                changedKeys.value = "dralalio.launcher.key.DARK_TEXT_MODE"
            }

            "dralalio.launcher.key.ICON_PACK_LABEL" -> {
                updateIconPackPref()
            }

            "dralalio.launcher.key.ICON_PACK_PACKAGE" -> {
                changedKeys.value = "dralalio.launcher.key.ICON_PACK_PACKAGE"
            }
            "dralalio.launcher.key.ICON_SHAPE" -> {
                // On devices below API 26 no shape entry exists, so the rebind is skipped but the
                // key is still published.
                iconShapePref?.let {
                    it.summaryRes = host.iconSettings.iconShapeSummaryRes
                    it.requestRebind()
                }
                // The change is published from a coroutine started on the host's scope
                host.launch {
                    changedKeys.value = "dralalio.launcher.key.ICON_SHAPE"
                }
            }
        }
    }

    /**
     * Supplies the fragment that renders this page for the given owner and parent entry.
     */
    override fun createSetting(owner: SettingsViewModelOwner, parentEntry: SettingsScreen.ChildEntry): SettingsScreen {
        return LookSettingsFragment(owner, parentEntry)
    }

}

/** The font settings of the root (its text renderer). */
private val LauncherRoot.theme: CustomFontManager
    get() = textRenderer

/**
 * Forwards to launchFontChooser with the root.
 */
private fun CustomFontManager.openFontPicker(root: LauncherRoot) = launchFontChooser(root)

/**
 * The label is read again on each access, so updateIconPackPref always shows the label that is
 * current at that moment.
 */
private val IconPackPicker.iconPackLabel: String
    get() = getIconPackLabel()

/** The icon settings of the root: its icon manager. */
private val LauncherRoot.iconSettings: IconPackPrefs
    get() = iconManager

/**
 * The value is a string resource id, assigned to summaryRes rather than to summary.
 */
private val IconPackPrefs.iconShapeSummaryRes: Int
    get() = getShapeNameRes()

/**
 * Forwards to showShapeDialog with the root.
 */
private fun IconPackPrefs.openPicker(root: LauncherRoot) = showShapeDialog(root)

/** The icon size type: read as the default type, written as the chosen one. */
private var IconPackPrefs.iconSize: Int
    get() = getDefaultIconSizeType()
    set(value) = setIconSizeType(value)
