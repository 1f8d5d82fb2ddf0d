package dralalio.launcher.backend.model.common

import app.purchase.nSZckdIKYVSm
import kotlinx.serialization.Serializable

/**
 * data is nullable, so an option can arrive without a payload.
 */
@Serializable
data class VoteOption(
    val id: Int,
    val data: nSZckdIKYVSm?,
)
