package app.purchase

/**
 * What a promotion offers: its monthly, yearly and lifetime SKUs, and its title, subtitle and link.
 */
class PromoContent<T>(
    val first: T,
    val second: T,
    val third: T,
    val title: T? = null,
    val subtitle: T? = null,
    val link: T? = null,
)
