/*
 * Carries login data: a purchase token, sku and device id, plus an optional previous token that
 * defaults to null.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
        val purchaseToken: String,
        val sku: String,
        val deviceId: String,
        val oldToken: String? = null
)
