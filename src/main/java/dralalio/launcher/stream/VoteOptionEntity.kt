/*
 * Holds one vote option: its id, its post's id and optional text.
 */
package dralalio.launcher.stream

data class VoteOptionEntity(val id: Int, val postId: Int, val data: String?)
