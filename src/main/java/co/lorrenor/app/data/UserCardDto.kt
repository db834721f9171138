/*
 * Serializable user summary; each field has a default, so a missing key decodes to zero or an
 * empty string.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UserCardDto(
    val id: Int = 0,
    val username: String = "",
    val display_name: String = "",
    val avatar_url: String = "",
)
