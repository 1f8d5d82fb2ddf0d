/*
 * Serializable vote choice: a numeric id with optional arbitrary JSON data.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.Serializable

@Serializable
data class VoteOption(
    val id: Int,
    val data: JsonElement?,
)
