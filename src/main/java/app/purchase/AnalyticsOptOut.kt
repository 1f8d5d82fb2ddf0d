package app.purchase

/**
 * The analytics opt-out (demo) mode: while it is on, no cached personal data such as the weather is
 * read and demo previews stand in for it.
 */
object AnalyticsOptOut {
    fun isEnabled(): Boolean = FeatureFlags.isAnalyticsOptOut()

    fun isCacheDisabled(): Boolean = isEnabled()
}
