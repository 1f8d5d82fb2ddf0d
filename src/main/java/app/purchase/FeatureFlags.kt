package app.purchase

/**
 * Build switches of the launcher. Switches that gate a shipped feature are on; the developer
 * overrides (forced setup, icon refresh, changelog/update/upgrade overrides, screenshot and
 * testing modes) are off.
 */
object FeatureFlags {

    /** The same switches, for callers that go through an instance. */
    val instance: FeatureFlags
        get() = this

    /** Layout switches. */
    object Layout {
        /** Fixed-cell mode puts widgets at the top padding instead of the computed position. */
        fun isFixedCellTop(): Boolean = false
    }

    val layout: Layout
        get() = Layout

    // Shipped features
    val isBatchingSupported: Boolean = true
    val isNotificationDotsEnabled: Boolean = true
    val isBatchLowPriorityEnabled: Boolean = true
    val richNotificationsEnabled: Boolean = true
    fun isNotificationMenuEnabled(): Boolean = true
    fun supportsMessageData(): Boolean = true
    fun shortcutActionsEnabled(): Boolean = true
    fun isAgendaEnabled(): Boolean = true
    fun isSettingsEnabled(): Boolean = true
    fun isCreditsEnabled(): Boolean = true

    // Developer overrides and testing modes
    val useShortDelay: Boolean = false
    val isCalendarLaunchEnabled: Boolean = false
    val isLeisureEnabled: Boolean = false
    @get:JvmName("isEnabledMode")
    val isEnabled: Boolean = false
    fun isEnabled(): Boolean = false
    fun isBusy(): Boolean = false
    fun shouldRefreshAllIcons(): Boolean = false
    fun isSetupDisabled(): Boolean = false
    fun isNavigatorEnabled(): Boolean = false
    fun isLegacyUpgradeEnabled(): Boolean = false
    fun isChangelogOverride(): Boolean = false
    fun isUpdateOverride(): Boolean = false
    fun isRateHidden(): Boolean = false
    fun isReplyEnabled(): Boolean = false
    fun collapseActions(): Boolean = false
    fun isAnalyticsOptOut(): Boolean = false
    fun isFullBundle(): Boolean = false
    fun isNewOnboarding(): Boolean = false
    fun showDotsPack(): Boolean = false
    fun isResubscribeForced(): Boolean = false
    fun isMonthlyEnabled(): Boolean = false
    fun isIapEnabled(): Boolean = false
    fun isSubOnlyEnabled(): Boolean = false
}
