/*
 * Serializable user record; every field has a default, so decoding succeeds when keys are missing.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentUser(
    val id: Int = 0,
    val username: String = "",
    val display_name: String = "",
    val avatar_url: String = "",
)
