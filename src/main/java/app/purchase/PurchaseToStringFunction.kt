/*
 * Turns a purchase entitlement into display text by returning its cache key.
 */
package app.purchase

@JvmField
internal val purchaseToString: (PurchaseEntitlement) -> CharSequence = { entitlement ->
    entitlement.cacheKey
}
