package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults let absent JSON fields decode without error.
 */
@Serializable
data class DiscoverUser(
    val id: Int = 0,
    val username: String = "",
    val display_name: String = "",
    val avatar_url: String = "",
    val taste: List<String> = emptyList(),
    val match_tier: String = "none",
    val is_following: Boolean = false,
    val follow_requested: Boolean = false,
) {
    /**
     * Follow state derived from the two follow flags.
     * "none" = not following and not pending, "pending" = request sent but not yet accepted,
     * "accepted" = actively following.
     */
    val follow_state: String
        get() = when {
            // Checked first, so a user with both flags set reads as accepted rather than pending.
            is_following -> "accepted"
            follow_requested -> "pending"
            else -> "none"
        }
}
