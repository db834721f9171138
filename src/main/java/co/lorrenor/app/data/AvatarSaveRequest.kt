/*
 * Serializable request body whose single property name becomes its JSON key, unchanged.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AvatarSaveRequest(
    val cropped_avatar_data: String
)
