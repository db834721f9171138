/*
 * Serializable wrapper for history items; an absent items field decodes as empty.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WpHistoryData(val items: List<WpHistoryItem> = emptyList())
