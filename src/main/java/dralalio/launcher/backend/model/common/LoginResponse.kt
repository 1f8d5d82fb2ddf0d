/*
 * Serializable login reply with a nullable sign-in token and optional error.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/**
 * A payload without err decodes with err set to null.
 */
@Serializable
data class LoginResponse(

    val signInToken: String?,
    val err: String? = null,
)
