/*
 * Serializable wrapper for profile comments; a missing items field decodes as an empty list.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileCommentsData(
    val items: List<ProfileComment> = emptyList(),
)
