/*
 * Serializable payload for sending a direct message; thread_id and user_id are both optional and
 * default to null.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DmSendRequest(
    val thread_id: Int? = null,
    val user_id: Int? = null,
    val body: String = "",
    val reply_to_id: Int? = null,
    val media_tags: List<MediaTagRef> = emptyList(),
)
