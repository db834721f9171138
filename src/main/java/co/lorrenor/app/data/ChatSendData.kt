/*
 * Serializable wrapper for one message; a missing message falls back to a default WatchMessage.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatSendData(
    val message: WatchMessage = WatchMessage(),
)
