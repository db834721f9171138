package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Per-user privacy flags plus a 2FA toggle.
 */
@Serializable
data class PrivacySettings(
    val profile_visibility: String = "public",
    val show_online_status: Boolean = true,
    val online_visibility: String = "everyone",
    val show_follow_lists: Boolean = true,
    val allow_reactions: Boolean = true,
    val notify_wishlist_activity: Boolean = true,
    val dm_policy: String = "open",
    val two_factor_enabled: Boolean = false,
    // Optional fields; null means the user hasn't set them.
    val gender: String? = null,
    val birthdate: String? = null,
)
