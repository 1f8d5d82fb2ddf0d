/*
 * Holds one purchase record whose state lives in a mutable flags bitmask; every status property is
 * derived from flags on each read, so changing flags changes them and cacheKey.
 */
package app.purchase

class PurchaseEntitlement(
    override val token: String,
    override val sku: String,
    override val purchaseTime: Long,
    override val orderId: String,
    val jwt: String?,
    var flags: Int,
) : Entitlement {

    val isPurchased: Boolean get() = flags and 1 == 1
    val isAcknowledged: Boolean get() = flags and 8 == 8
    /**
     * Example: flags=3 with sku "premium" is valid; flags=0x13 is refunded and so invalid; any sku
     * containing "test" is locked and never valid.
     */
    val isValid: Boolean get() = isPurchased && isSubscription && !isRefunded && !isLocked

    val isRefunded: Boolean get() = flags and 0x10 == 0x10
    override val isSubscription: Boolean get() = flags and 2 == 2

    val isLocked: Boolean
        get() = (flags and 0x80 == 0x80) || isTestPurchase

    val isTestPurchase: Boolean
        get() = sku.contains("test")

    val isRestored: Boolean get() = flags and 0x20 == 0x20

    /**
     * Flags are part of the key, so the same purchase gets a new key after any flag change.
     */
    override val cacheKey: String
        get() = "${Entitlement.keyOf(this)}--F${flags}"

    override fun toString(): String {
        return "PE(sku='$sku', jwtNotNull=${jwt != null}, flags=$flags)"
    }
}
