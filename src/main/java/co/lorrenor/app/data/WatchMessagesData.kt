/*
 * Wraps a message list; a missing items key decodes as empty.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WatchMessagesData(val items: List<WatchMessage> = emptyList())
