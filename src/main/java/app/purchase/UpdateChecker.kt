package app.purchase

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.LauncherScreen
import dralalio.launcher.savesystem.Task
import dralalio.launcher.util.AppFlags
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.UrlOpener
import dralalio.launcher.util.ViewUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UpdateChecker (
        private val app: LauncherScreen
) : OnboardingProvider, HomeEventDispatcher.TickListener, Task {
    private val context = app.context

    // Onboarding events and remote configuration
    private val events = app.events
    private val preferences = app.remoteConfig

    private var lastCheckTime = 0L
    private var updateAvailable = false

    /**
     * The minimum required version. If the current version code (430) is less than this, then we must prompt
     * for an update
     */
    private val minVersion: Long?
        get() = preferences.getLong("min_version")

    init {
        // Listen for ticks
        app.rootScreen.eventDispatcher.addListener(this)
        // Registered as a listener so remote config changes reach this object. The tick listener
        // above drives the daily checks.
        preferences.registerListener(this)

        // Reset the seen changelog version if the override is enabled
        if (FeatureFlags.isChangelogOverride()) {
            // 0 is below every prompt's version code (100, 420) and differs from the current 430,
            // so showPendingPrompt shows the pending prompts again.
            val version = 0
            setChangelogVersion(version)
        }

        // Show any pending changes
        showPendingPrompt()
    }
inner class UpdatePrompt(
            val versionCode: Int,
            val condition: LauncherContext.() -> Boolean,
            private val creator: UpdatePrompt.(builder: DialogChoiceItem.ItemBuilder) -> DialogChoiceItem
    ) : OnboardingProvider {
        override fun isFeaturePending(feature: OnboardingFeature): Boolean {
            // require throws IllegalArgumentException for any feature other than CHANGELOG.
            require(feature == OnboardingFeature.CHANGELOG)
            // Once applyUpdate stores this versionCode, the comparison fails and the prompt stays
            // hidden.
            return condition(app) && versionCode > getChangelogVersion()
        }

        override fun createDialog(feature: OnboardingFeature, builder: DialogChoiceItem.ItemBuilder): DialogChoiceItem {
            require(feature == OnboardingFeature.CHANGELOG)
            return creator(builder)
        }

        /**
         * Show this UpdatePrompt
         */
        fun show() {
            app.events.subscribe(OnboardingFeature.CHANGELOG, this)
        }

        /**
         *
         * Marks the [version code][versionCode] of the prompt as seen and shows the next pending prompt.
         * If [show] is true, the callback is cleared on the next tick
         */
        fun applyUpdate(show: Boolean) {
            // Set the version as seen
            setChangelogVersion(versionCode)

            // Show the prompt
            this.show()

            // Show the next pending prompt
            showPendingPrompt()

            // On the next tick, clear the callback and stop listening
            if (show) {
                // This listener removes itself in its own onTick, so clearCallback runs on only
                // the first tick after applyUpdate(true).
                val key = object : HomeEventDispatcher.TickListener {
                    override fun onTick(tick: Long) {
                        // Clear callback and destroy listener
                        app.appContextHolder.clearCallback()
                        app.rootScreen.eventDispatcher.removeListener(this)
                    }

                    override fun onRefresh() { }
                }

                // Add listener
                app.rootScreen.eventDispatcher.addListener(key)
            }
        }

    }

    /**
     * Build the list of changelog prompts, oldest first
     */
    private fun buildPrompts(): Collection<UpdatePrompt> {

        return listOf(

            // Font update
            UpdatePrompt(100, { true }) { builder: DialogChoiceItem.ItemBuilder ->
                DialogChoiceItem(builder,
                    id = R.string.pref_changelog_font_update_title,
                    user = R.string.button_more,
                    extras = R.drawable.ic_flare_24dp,
                    clickListener = { item, view ->
                        // Show the prompt
                        app.dialogManager.showSheet {
                            setTitleRes(R.string.pref_changelog_font_update_title)
                            setNegativeButton(R.layout.dialog_content_animation) { }
                            setMessageRes(R.string.pref_changelog_font_update_message)
                            setPositiveButton(R.string.button_learn_more) { sheet, buttonView ->
                                UrlOpener.openUrl(sheet.host.ui, "https://blog.example/p/changelog-1", buttonView)

                                // Approve the update
                                applyUpdate(show = true)
                            }
                            setNeutralButton(R.string.button_dismiss) { _, _ ->
                                // Mark the update as seen
                                applyUpdate(show = false)
                            }
                        }
                    })
            },

            // New year update
            UpdatePrompt(420, { true }) { builder ->
                DialogChoiceItem(builder,
                        id = R.string.changelog_new_year_update_title,
                        user = R.string.button_great,
                        extras = R.drawable.ic_fireworks_24dp,
                        clickListener = { item, view ->
                            // Show update notice
                            app.dialogManager.showSheet {
                                setTitleRes(R.string.changelog_new_year_update_title)
                                setNegativeButton(R.layout.dialog_content_animation) { }
                                setMessageRes(R.string.changelog_new_year_update_message)
                                setPositiveButton(R.string.button_learn_more) { sheet, buttonView ->
                                    UrlOpener.openUrl(sheet.host.ui, "https://blog.example/p/changelog-2", buttonView)

                                    // Approve the update
                                    applyUpdate(show = true)
                                }
                                setNeutralButton(R.string.button_dismiss) { _, _ ->
                                    // Mark the update as seen
                                    applyUpdate(show = false)
                                }
                            }
                        })
            }
        )
    }

    /**
     * Checks run in order: override, readiness cutoff, minimum version, then the version list. Any
     * one of them is enough to prompt.
     */
    private fun isUpdateNeeded(): Boolean {
        // Check override. If enabled show the dialog
        if (FeatureFlags.isUpdateOverride()) {
            return true
        }

        // Prompt if the application is not ready and the launch cutoff time has passed
        val currentTime = System.currentTimeMillis()
        if (!LauncherApplication.isReady) {
            val launchCutoff = 1627310890409L
            if (currentTime > launchCutoff) {
                return true
            }
        }

        // Without a minimum version, prompt once the cutoff time has passed
        val requiredVersion = minVersion
        if (requiredVersion == null) {
            val minVersionCutoff = 1619534890409L
            if (currentTime > minVersionCutoff) {
                return true
            }
        } else if (430 < requiredVersion) {
            // The current version is below the minimum version
            return true
        }

        // Prompt if the current version is blacklisted
        val blacklisted = blacklistedVersions
        // A missing or empty list means no version is listed, so no prompt comes from this check.
        if (blacklisted == null || blacklisted.isEmpty()) {
            return false
        }
        return blacklisted.contains(430)
    }

    private fun showPendingPrompt() {
        // First check if we need update prompt at all
        val lastSeenVersion = getChangelogVersion()

        // No update
        val currentVersion = 430
        // Without a stored value the seen version reads as 430, the current version, so a fresh
        // install returns here and shows no changelog prompt.
        if (lastSeenVersion == currentVersion) {
            return
        }

        // Find the oldest prompt that has not been seen yet
        val findBest: UpdatePrompt? = buildPrompts()

            // Filter those that pass
            .filter { it.versionCode > lastSeenVersion }
            .filter { it.condition(app) }

            // Get the smallest version
            .minByOrNull { it.versionCode }

        // None passed, set the version as seen
        if (findBest == null) {
            // Storing 430 when nothing qualifies makes the equality check above return early on
            // later calls.
            setChangelogVersion(430)
        } else {
            findBest.show()
        }
    }

    // Versions that must be updated, from the remote configuration
    private val blacklistedVersions: List<Int>?
        get() = preferences.getList("blacklisted_versions")

    /**
     * updateAvailable is set before subscribing, so isUpdateAvailable reflects this check once the
     * prompt can appear.
     */
    override fun getItems() {
        // Check for updates now
        updateAvailable = isUpdateNeeded()

        // Subscribe the update prompt
        events.subscribe(OnboardingFeature.UPDATE_LAUNCHER, this)
    }

    /**
     * Only UPDATE_LAUNCHER and SET_DEFAULT_LAUNCHER are subscribed with this provider, and any
     * other feature throws.
     */
    override fun isFeaturePending(feature: OnboardingFeature): Boolean {
        return when (feature) {
            OnboardingFeature.UPDATE_LAUNCHER -> isUpdateNeeded()
            OnboardingFeature.SET_DEFAULT_LAUNCHER -> {
                // Visible while the launcher is not the default and the prompt is not suppressed
                !LauncherUtil.isDefaultLauncher(app.context) && !isLauncherPromptSuppressed()
            }
            else -> throw SwitchCaseException(feature)
        }
    }

    override fun createDialog(feature: OnboardingFeature, builder: DialogChoiceItem.ItemBuilder): DialogChoiceItem {
        return when (feature) {
            OnboardingFeature.UPDATE_LAUNCHER -> {
                // Returns the instance of a prompt alerting the user there is an update available
                DialogChoiceItem(builder,
                    id = R.string.update_prompt_title,
                    user = R.string.update_prompt_positive,
                    extras = R.drawable.ic_get_app_24dp,
                    clickListener = { item, view ->
                        // Open download page
                        openDownloadPage(view)
                    }
                )
            }
            OnboardingFeature.SET_DEFAULT_LAUNCHER -> {
                // getFirstStartTime falls back to the current time when nothing is stored. The
                // difference is then about 0, so an unset start time always picks the first-time
                // text.
                val hintTime = if (System.currentTimeMillis() - getFirstStartTime() < 86400000) {
                    R.string.select_home_first_time
                } else {
                    R.string.select_home_again
                }

                // Returns a button asking the user if we can open system settings to change the default launcher
                DialogChoiceItem(builder,
                        id = hintTime,
                        user = R.string.button_sure,
                        extras = R.drawable.ic_home_24dp,
                        clickListener = { item, view ->
                            // Default home already set
                            if (LauncherUtil.isDefaultLauncher(context)) {
                                // When the launcher is already the default, settings are not
                                // opened and no polling starts.
                                return@DialogChoiceItem
                            }

                            val scope = builder.context

                            // Open settings
                            LauncherUtil.openHomeSettings(context, view)

                            // Poll whether the launcher became the default
                            scope.launch {
                                // This polls at most 20 times, 1000 ms apart, so for about 20 s
                                // after opening settings. It stops early once the launcher is the
                                // default and refreshes the UI after each wait.
                                for (i in 0 until 20) {
                                    // Check if we've accepted the changed
                                    if (LauncherUtil.isDefaultLauncher(context)) {
                                        break
                                    }

                                    // Wait for 1000ms
                                    delay(1000)

                                    // Trigger UI update
                                    scope.events.trigger(item.mode, item.textAppearance)
                                }
                            }
                        })
            }
            else -> throw SwitchCaseException(feature)
        }
    }

    /**
     * Whether an update was found at the last check
     */
    val isUpdateAvailable: Boolean
        get() {
            // This returns the value from the last check and does not run a new one.
            return updateAvailable
        }

    /** Whether the app waits for an update (found at the last check); the stream opens no connection then. */
    fun isActive(): Boolean = isUpdateAvailable

    /**
     * Opens the download page: the Play Store if available, else the external download link
     * @param view the source view for this event. This will be used to set the transition
     */
    fun openDownloadPage(view: View?) {
        // Try opening Play Store
        if (openInPlayStore(view)) {
            return
        }

        // Open custom tab
        val url = app.remoteConfig.getString("external_download_link") ?: "https://downloads.example/releases"
        UrlOpener.openCustomTab(app.context, url)
    }

    fun setChangelogVersion(version: Int) {
        // Save in shared preferences
        val editor = app.sharedPreferences.edit()
        // This key must match the one read in getChangelogVersion, or seen prompts would show
        // again.
        editor.putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", version)
        editor.apply()
    }

    fun setFirstStartTime(time: Long) {
        // Save in shared preferences
        val editor = app.sharedPreferences.edit()
        // This key must match the one read in getFirstStartTime.
        editor.putLong("dralalio.launcher.key.FIRST_START_TIME", time)
        editor.apply()
    }

    fun getFirstStartTime(): Long {
        // Read from shared preferences
        return app.sharedPreferences.getLong("dralalio.launcher.key.FIRST_START_TIME", System.currentTimeMillis())
    }

    /**
     * Return whether the user has prompted to not set the launcher
     */
    fun isLauncherPromptSuppressed(): Boolean {
        return app.sharedPreferences.getBoolean("dralalio.launcher.key.SUPPRESS_SET_LAUNCHER_PROMPT", false)
    }

    /**
     * Get the last changelog version seen by the user
     */
    fun getChangelogVersion(): Int {
        // Read from shared preferences
        return app.sharedPreferences.getInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 430)
    }

    /**
     * Opens the launcher's page in the Play Store if it is installed.
     * Returns whether the Play Store was found
     *
     * @param view the source view for this event. This will be used to set the transition
     */
    fun openInPlayStore(view: View?): Boolean {
        // Intent for the launcher's store page
        val intent = AppFlags.buildIntent(context, "dralalio.launcher")

        // Find Play Store
        for (info in context.packageManager.queryIntentActivities(intent, 0)) {
            // Only the Play Store package is targeted, even when other apps also resolve the
            // intent.
            if (info.activityInfo.applicationInfo.packageName == "com.android.vending") {
                // Set target
                val activityInfo = info.activityInfo
                intent.component = ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name)
                val ctx = context
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                // Set source bounds
                intent.sourceBounds = if (view != null) view.getScreenBounds() else null

                // Get animation bundle
                var bundle = ViewUtils.getTransitionBundle(view)
                // When the view yields no transition bundle, the default bundle is used instead.
                if (bundle == null) {
                    bundle = ViewUtils.getDefaultBundle(ctx)
                }
                try {
                    // Start activity
                    ctx.startActivity(intent, bundle)
                } catch (ex: ActivityNotFoundException) {
                    ErrorLogger.showAppNotAvailable(ctx)
                } catch (ex: Exception) {
                    // Unknown error
                    ErrorLogger.reportError(ex)
                }
                // This returns true even when startActivity failed, so openDownloadPage does not
                // fall back to the external link after an error here.
                return true
            }
        }

        // Play Store is missing
        return false
    }

    /**
     * Sets whether we should suppress prompts to set the launcher
     */
    fun setSuppressLauncherPrompt(suppressLauncherPrompt: Boolean) {
        // Save in shared preferences
        val editor = app.sharedPreferences.edit()
        // This key must match the one read in isLauncherPromptSuppressed, which defaults to false.
        editor.putBoolean("dralalio.launcher.key.SUPPRESS_SET_LAUNCHER_PROMPT", suppressLauncherPrompt)
        editor.apply()
    }

    /**
     * Shows the update sheet if an update is available
     */
    fun promptIfUpdateAvailable(): Boolean {
        // Relies on the cached result from getItems or onTick, so this is false until one of them
        // has run.
        if (!updateAvailable) {
            return false
        }

        // Prompt for install
        app.dialogManager.show(ShowUpdatePromptAction)
        return true
    }

    /**
     * Subscribes the prompt to set the launcher as default
     */
    fun listenForDefaultLauncher() {
        events.subscribe(OnboardingFeature.SET_DEFAULT_LAUNCHER, this)
    }

    override fun onTick(tick: Long) {
        val currentTime = System.currentTimeMillis()
        // lastCheckTime starts at 0, so the first tick always runs a check. After that, checks are
        // at least 86,400,000 ms (24 h) apart.
        if (currentTime > lastCheckTime + 86400000) {
            // Check for updates at most once a day
            lastCheckTime = currentTime
            // The result is cached for isUpdateAvailable and promptIfUpdateAvailable until the
            // next daily check.
            updateAvailable = isUpdateNeeded()

            // Subscribe the update prompt if needed
            if (updateAvailable) {
                events.subscribe(OnboardingFeature.UPDATE_LAUNCHER, this)
            }

            // Listen for default launcher
            listenForDefaultLauncher()
        }
    }

    override fun onRefresh() { }

    companion object
}

/** The onboarding registry the prompts are posted to. */
private val LauncherScreen.events: OnboardingManager
    get() = controller

/** The root's in-app review holder (the root keeps none of its own): one per root, made on first use. */
private val reviewHolders = java.util.WeakHashMap<LauncherScreen, AppContextHolder>()

private val LauncherScreen.appContextHolder: AppContextHolder
    get() = reviewHolders.getOrPut(this) { AppContextHolder(activityResultHost, context, prefs, remoteConfig) }

/** Drops the callback set on the holder. */
private fun AppContextHolder.clearCallback() = setCallback(null)
