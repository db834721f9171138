/*
 * Holds an offline audio entry's id, language code and label.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults make each field optional when kotlinx.serialization decodes it.
 */
@Serializable
data class OfflineAudio(
    val id: Int = 0,
    val language_code: String = "",
    val label: String = ""
)
