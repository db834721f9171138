/*
 * Holds one user profile for kotlinx.serialization, nesting counts, online state and optional
 * relationship and privacy objects.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that lacks a key still decodes, and property names serve
 * directly as the snake_case keys.
 */
@Serializable
data class ProfileDto(
    val id: Int = 0,
    val username: String = "",
    val display_name: String = "",
    val bio: String = "",
    val avatar_url: String = "",
    val cover_url: String = "",
    val is_admin: Boolean = false,
    val tier: String = "none",
    val is_self: Boolean = false,
    val visibility: String = "public",
    val can_view: Boolean = true,
    val counts: ProfileCounts = ProfileCounts(),
    val online: OnlineState = OnlineState(),
    val relationship: Relationship? = null,
    val privacy: PrivacySettings? = null,
)
