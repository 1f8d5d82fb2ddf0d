/*
 * Pairs a sku with its purchase token for serialized requests.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseInfoRequest (
    val sku: String,
    val purchaseToken: String
)
