/*
 * Holds privacy settings as a kotlinx-serializable payload; only online_visibility may be left
 * out, and it then defaults to null.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PrivacyUpdateRequest(
    val profile_visibility: String,
    val show_online_status: Boolean,
    val online_visibility: String? = null,
    val show_follow_lists: Boolean,
    val allow_reactions: Boolean,
    val dm_policy: String
)
