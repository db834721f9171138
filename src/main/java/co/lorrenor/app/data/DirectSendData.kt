/*
 * Serializable thread id, peer state and message; absent keys decode to the defaults shown.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DirectSendData(
    val thread_id: Int = 0,
    val peer_state: String = "accepted",
    val message: DirectMessage = DirectMessage()
)
