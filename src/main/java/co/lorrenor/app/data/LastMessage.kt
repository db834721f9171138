/*
 * Serializable summary of a message; its snake_case property names serve directly as serialized
 * keys.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable data class LastMessage(
    val id: Int = 0, val body: String = "", val preview: String = "",
    val is_mine: Boolean = false, val created_at: String = ""
)
