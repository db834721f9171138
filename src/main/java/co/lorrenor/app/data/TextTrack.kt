/*
 * Serializable record of one text track; every property has a default, so decoding tolerates
 * missing keys.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TextTrack(
    val id: Int = 0,
    val language_code: String = "",
    val label: String = "",
    val kind: String = "subtitles",
    val is_default: Boolean = false,
    val quality_label: String = ""
)
