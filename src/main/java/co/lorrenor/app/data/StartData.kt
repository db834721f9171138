/*
 * Serializable start-up values; every field has a default, so absent keys decode as empty, false
 * or null.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StartData(
    val mode: String = "",
    val entered_phone: Boolean = false,
    val masked_phone: String = "",
    val otp_login_enabled: Boolean = false,
    val reset_enabled: Boolean = false,
    val phone: String = "",
    val cooldown: Int? = null,
)
