package purchase

/**
 * Where a Pro purchase button is shown: as the preview of a Pro feature, in settings, or in the
 * app details.
 */
enum class Feature {
    FEATURE_PREVIEW,
    SETTINGS,
    DETAILS,
}
