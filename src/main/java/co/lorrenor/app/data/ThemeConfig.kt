/*
 * Serializable theme settings; omitted keys fall back to "system" and the default accent.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ThemeConfig(
    val default: String = "system",
    val accent: String = "#E50914"
)
