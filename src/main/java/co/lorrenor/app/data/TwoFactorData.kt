/*
 * Serializable two-factor state; every field has a default, so any key may be absent when
 * decoding.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TwoFactorData(
    val two_factor_enabled: Boolean = false,
    val requires_code: Boolean = false,
    val phone_mask: String = "",
    val cooldown: Int? = null,
)
