package app.purchase

/**
 * How long a promotion runs: it ends at [expiresAt] (epoch millis).
 */
class PromoTheme(val expiresAt: Long)
