/*
 * Serializable profile-update payload; its five nullable fields have no defaults, so callers must
 * pass each one, null included.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    val display_name: String?,
    val bio: String?,
    val gender: String?,
    val birthdate: String?,
    val username: String?,
)
