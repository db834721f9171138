/*
 * Models one direct-message thread for kotlinx.serialization decoding; every property has a
 * default, so keys absent from the input still decode.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DirectMessagesData(
    val items: List<DirectMessage> = emptyList(),
    val thread_id: Int = 0,
    val has_more: Boolean = false,
    val user: DirectPeer? = null,
    val state: String = "accepted",
    val peer_read_up_to_id: Int = 0,
    val peer_typing: Boolean = false,
    val thread_flags: ThreadFlags = ThreadFlags(),
)
