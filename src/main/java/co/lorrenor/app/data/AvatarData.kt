/*
 * Carries one avatar URL, which decodes to an empty string when the key is absent.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AvatarData(
    val avatar_url: String = "",
)
