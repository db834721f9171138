/*
 * Holds access and refresh tokens, their expiry strings and an optional session conflict.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Property names serve as serialized keys, and defaults fill any field missing from decoded input.
 */
@Serializable
data class AuthTokens(
    val access_token: String = "",
    val refresh_token: String = "",
    val access_expires_at: String = "",
    val refresh_expires_at: String = "",
    val token_type: String = "Bearer",
    val session_conflict: SessionConflict? = null,
)
