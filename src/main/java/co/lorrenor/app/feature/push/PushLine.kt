package co.lorrenor.app.feature.push

import kotlinx.serialization.Serializable

/** One remembered line from a chat. */
@Serializable data class PushLine(val name: String = "", val text: String = "", val at: Long = 0L)
