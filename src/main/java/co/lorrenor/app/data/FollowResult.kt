/*
 * Serializable follow outcome; fields missing when decoding default to status "none" and zero
 * followers.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FollowResult(
    val follow_status: String = "none",
    val target_followers: Int = 0,
)
