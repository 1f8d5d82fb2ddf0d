package app

/**
 * The billing period of a Pro plan; a lifetime plan has none.
 */
enum class SubscriptionPeriod {
    MONTHLY,
    YEARLY,
    LIFETIME,
}
