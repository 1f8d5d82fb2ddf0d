package purchase

/**
 * The Pro feature a purchase button was shown for.
 */
enum class Feature {
    FEATURE_PREVIEW,
}
