package app.purchase

/**
 * A purchase as Play reports it: token, SKU, time and order, whether it is a subscription, and the
 * key it is cached under.
 */
interface Entitlement {
    val token: String
    val sku: String
    val purchaseTime: Long
    val orderId: String
    val isSubscription: Boolean
    val cacheKey: String

    companion object {
        /**
         * The key of a purchase: its SKU, order, token and time.
         */
        fun keyOf(entitlement: Entitlement): String =
            "${entitlement.sku}--${entitlement.orderId}--${entitlement.token}--${entitlement.purchaseTime}"
    }
}
