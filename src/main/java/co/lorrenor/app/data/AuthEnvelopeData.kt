/*
 * Holds an authentication response: user, tokens, and second-factor details with ticket, masked
 * phone and optional cooldown.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when the payload omits any field.
 */
@Serializable
data class AuthEnvelopeData(
    val user: UserDto? = null,
    val auth: AuthTokens = AuthTokens(),
    val requires_2fa: Boolean = false,
    val ticket: String = "",
    val phone_mask: String = "",
    val cooldown: Int? = null,
)
