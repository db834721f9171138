/*
 * Serializable record holding a subtitle's language code and label.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults make both fields optional when decoding.
 */
@Serializable
data class OfflineSubtitle(
    val language_code: String = "",
    val label: String = "",
)
