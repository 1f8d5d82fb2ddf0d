/*
 * Carries a SKU string and an app version string as one kotlinx-serializable value.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

@Serializable
data class CheckSkuRequest(
    val sku: String,
    val appVersion: String,
)
