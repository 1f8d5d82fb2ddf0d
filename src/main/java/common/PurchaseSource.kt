package common

/**
 * Where an update of the purchases comes from.
 */
enum class PurchaseSource {
    UNKNOWN,
    PURCHASE_FLOW,
    REFRESH,
    RESTORE,
}
