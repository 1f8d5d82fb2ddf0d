/*
 * Holds a vote reply: a status, an id, and vote data mapping integer keys to integer values.
 */
package dralalio.launcher.backend.model.common

import android.util.SparseIntArray
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name tags this WebSocketResponse subtype when it is encoded or decoded.
 */
@Serializable
@SerialName("get_votes")
data class GetVotesForPostResponse(

    // Response fields
    override val status: Int,
    val id: Int,
    @Serializable(with = SparseIntArraySerializer::class)
    val voteData: SparseIntArray

): WebSocketResponse()
