package app.purchase

/**
 * The kind of a Pro SKU: a subscription or a one-time in-app purchase.
 */
enum class SkuType {
    PRO_SUB,
    PRO_IAP,
}
